#!/usr/bin/env bash
# Installs what the build and the stand-ins need (Debian packages), starts the MQTT broker (Debian's
# mosquitto, stubs/mosquitto.conf) when none is up, runs the given command and then ends the broker
# that it started. The school server stand-in is started by the start harness and by the tests.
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
  # Ended by the pid in its pid_file, which also names it after a test has stopped and started it
  # again; waited for, so that the next run finds the port free.
  pid_file=$(sed -n 's/^pid_file //p' stubs/mosquitto.conf)
  end_broker() {
    [ -f "$pid_file" ] || return 0
    local pid
    pid=$(cat "$pid_file")
    kill "$pid" && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
  }
  trap end_broker EXIT
fi
"$@"
