#!/usr/bin/env bash
# Runs a command with the backends up (PostgreSQL, parse-server and the REST stand-in: stubs/server),
# and stops them after. Used by the README's commands:
#   tools/with-servers.sh mvn -B test                                   (build and run the tests)
#   tools/with-servers.sh mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false   (start)
set -uo pipefail
cd "$(dirname "$0")/.."
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund)
bash stubs/server/run.sh start || exit 1
"$@"
rc=$?
bash stubs/server/run.sh stop
exit $rc
