#!/usr/bin/env bash
# Starts the app on this machine: the stand-in backend (stubs/server.py) unless it already runs, then
# ElderApp and MainActivity under Robolectric pointed at it; what the screen shows goes to target/elder.png.
# ./run.sh                 the login screen
# ./run.sh PHONE           asks for a code; the backend prints it (target/stub.log)
# ./run.sh PHONE CODE      logs in and shows home
set -eu
cd "$(dirname "$0")"
PORT=${ELDER_PORT:-8765}
mkdir -p target
if ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
  nohup python3 stubs/server.py "$PORT" >> target/stub.log 2>&1 &
  sleep 1
fi
mvn -B -q test -Dtest=ElderAppRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Delder.server.url="http://127.0.0.1:$PORT" ${1:+-Delder.phone=$1} ${2:+-Delder.code=$2} | grep -v WARN || true
echo "backend (target/stub.log):"; tail -n 4 target/stub.log
