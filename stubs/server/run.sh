#!/bin/bash
# Starts or stops the backends of the app: a PostgreSQL 15 cluster (with PostGIS) under
# target/pg on 127.0.0.1:5433, and `node index.js` (parse-server on 127.0.0.1:1337 and the REST
# stand-in on 80, 8080 and 443). Installs nothing: needs Debian's postgresql-15,
# postgresql-15-postgis-3, openssl, keytool and `npm ci` done in this directory.
# Usage: stubs/server/run.sh start|stop
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
TARGET="$ROOT/target"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA="$TARGET/pg"
PGPORT=5433
PIDFILE="$TARGET/server.pid"
LOG="$TARGET/server.log"

# PostgreSQL refuses to run as root: as root, its commands run as the postgres user.
as_pg() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

psql_pg() {
    as_pg "$PGBIN/psql" -h "$PGDATA" -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"
}

node_running() {
    [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

start_postgres() {
    mkdir -p "$TARGET"
    if [ ! -f "$PGDATA/PG_VERSION" ]; then
        mkdir -p "$PGDATA"
        [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"
        as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth-local=trust --auth-host=scram-sha-256 \
            --encoding=UTF8 --locale=C.UTF-8 >/dev/null
    fi
    if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
        as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/postgres.log" -w \
            -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k $PGDATA" start >/dev/null
    fi
    if [ -z "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'obmeza'")" ]; then
        psql_pg -c "CREATE ROLE obmeza LOGIN PASSWORD 'obmeza'"
    fi
    if [ -z "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname = 'obmeza'")" ]; then
        psql_pg -c "CREATE DATABASE obmeza OWNER obmeza"
    fi
    psql_pg -d obmeza -c "SET client_min_messages = warning" -c "CREATE EXTENSION IF NOT EXISTS postgis"
}

wait_ready() {
    local i
    for i in $(seq 1 120); do
        if ! node_running; then
            echo "node index.js stopped; end of $LOG:" >&2
            tail -n 30 "$LOG" >&2
            return 1
        fi
        if node -e "require('http').get('http://127.0.0.1:1337/parse/health', (r) => process.exit(r.statusCode === 200 ? 0 : 1)).on('error', () => process.exit(1))" \
            && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
            return 0
        fi
        sleep 0.5
    done
    echo "the server did not get ready in 60 s; see $LOG" >&2
    return 1
}

start() {
    start_postgres
    if node_running; then
        echo "server already running (pid $(cat "$PIDFILE"))"
        return 0
    fi
    (cd "$HERE" && exec nohup node index.js >>"$LOG" 2>&1 </dev/null) &
    echo $! >"$PIDFILE"
    wait_ready
    echo "backends ready: Parse http://127.0.0.1:1337/parse, REST on 80/8080/443 (log $LOG)"
}

stop() {
    if node_running; then
        local pid
        pid="$(cat "$PIDFILE")"
        kill "$pid"
        for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    fi
    rm -f "$PIDFILE"
    if [ -f "$PGDATA/PG_VERSION" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
        as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null
    fi
    echo "backends stopped"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
