#!/usr/bin/env bash
# Starts the app as its host would: the server stand-in, then the launcher activity under Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-18765}"
python3 stubs/server.py --port "$PORT" > target/start-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -q surefire:test -Dtest=AppLauncher -Dstub.port="$PORT" -Dsurefire.failIfNoSpecifiedTests=false
