#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher for SECONDS (default 20) with the stand-ins
# running, then saves the main window as target/main-window.png.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/setup.sh mvn -B test -Dtest=AppHarness -Dsurefire.failIfNoSpecifiedTests=false -Dharness.seconds="${1:-20}"
