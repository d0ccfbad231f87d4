#!/usr/bin/env bash
# Starts or stops the app's Parse Server (http://127.0.0.1:1337/parse) on a throwaway PostgreSQL
# cluster: ./server.sh start | stop. It installs what is missing first.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=/tmp/save-free-parse
pg=/usr/lib/postgresql/15/bin
pg_port=54329
master_key=local-test-master-key

stop() {
    for f in "$run/parse.pid" "$run/postgres.pid"; do
        if [ -f "$f" ]; then
            pid=$(cat "$f")
            kill "$pid" 2>/dev/null || true
            while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
            rm -f "$f"
        fi
    done
    rm -rf "$run"
}

start() {
    stop
    [ -x "$pg/initdb" ] || { apt-get update -qq && apt-get install -y -qq postgresql-15 >/dev/null; }
    [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund --loglevel=error)

    mkdir -p "$run/db"
    chown -R postgres "$run"
    runuser -u postgres -- "$pg/initdb" -D "$run/db" -U postgres --auth=trust >/dev/null
    runuser -u postgres -- "$pg/pg_ctl" -D "$run/db" -l "$run/postgres.log" -w \
        -o "-p $pg_port -k $run -c listen_addresses=127.0.0.1" start >/dev/null
    head -1 "$run/db/postmaster.pid" > "$run/postgres.pid"
    runuser -u postgres -- "$pg/createdb" -h 127.0.0.1 -p $pg_port parse

    cd "$run"
    nohup "$here/node_modules/.bin/parse-server" \
        --appId YOUR_PARSE_APPLICATION_ID --clientKey YOUR_PARSE_CLIENT_KEY --masterKey $master_key \
        --databaseURI "postgres://postgres@127.0.0.1:$pg_port/parse" \
        --port 1337 --mountPath /parse --serverURL http://127.0.0.1:1337/parse \
        > "$run/parse.log" 2>&1 &
    echo $! > "$run/parse.pid"
    for _ in $(seq 120); do
        curl -sf http://127.0.0.1:1337/parse/health >/dev/null && return 0
        kill -0 "$(cat "$run/parse.pid")" 2>/dev/null || break
        sleep 0.5
    done
    cat "$run/parse.log" >&2
    echo "Parse Server did not start" >&2
    exit 1
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
