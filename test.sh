#!/usr/bin/env bash
# Installs what is missing, then builds and runs every test with the MQTT broker up.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/setup.sh mvn -B test
