#!/usr/bin/env bash
# Installs what the build and the stand-ins need (Debian packages) and starts the stand-ins:
# the MQTT broker (Debian's mosquitto, stubs/mosquitto.conf) and the school server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
for p in aapt android-framework-res mosquitto mosquitto-clients; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -d -c stubs/mosquitto.conf
fi
