#!/usr/bin/env bash
# Installs what is missing, starts the stand-ins, builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/setup.sh
mvn -B test
