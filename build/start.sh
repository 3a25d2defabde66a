#!/usr/bin/env bash
# Starts the app in its host, Robolectric: build/start.sh [VIEW URL] [seconds] [png]
# Without a URL it is a launcher start. Prints each activity that comes to the front and the
# texts it shows, and saves a PNG of the last screen (default target/last-screen.png).
# START_LOG=true also prints the app's log.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.url="${1:-}" -Dstart.seconds="${2:-10}" -Dstart.png="${3:-target/last-screen.png}" \
    -Dstart.log="${START_LOG:-false}" -DtrimStackTrace=false -Dsurefire.useFile=false
