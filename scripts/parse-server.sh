#!/usr/bin/env bash
# Runs the real Parse Server (npm parse-server, pinned in scripts/parse-server/) on Debian's PostgreSQL,
# on loopback only, for the app's Parse SDK (string parse_server_url).
# Usage: scripts/parse-server.sh start|stop   (stop stops only what start started)
set -euo pipefail
cd "$(dirname "$0")/.."
dir=.parse
url=http://localhost:1337/parse
keys=(-H "X-Parse-Application-Id: lipp" -H "X-Parse-Master-Key: lipp-master-key")
mkdir -p "$dir"

sql() { (cd / && runuser -u postgres -- psql -qtAc "$1"); }
cluster() { read -r ver name port status _ < <(pg_lsclusters -h | head -1); }

start() {
    need=""
    for p in postgresql curl; do dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"; done
    if [ -n "$need" ]; then apt-get update -q && apt-get install -y -q $need; fi
    if ! cmp -s scripts/parse-server/package-lock.json "$dir/package-lock.json" \
            || [ ! -x "$dir/node_modules/.bin/parse-server" ]; then
        cp scripts/parse-server/package.json scripts/parse-server/package-lock.json "$dir/"
        npm ci --prefix "$dir" --no-audit --no-fund -q
    fi

    cluster
    if [ "$status" != online ]; then
        pg_ctlcluster "$ver" "$name" start
        touch "$dir/pg-started"
    fi
    [ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'lipp'")" = 1 ] \
        || sql "CREATE ROLE lipp LOGIN PASSWORD 'lipp'"
    [ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'lipp_parse'")" = 1 ] \
        || sql "CREATE DATABASE lipp_parse OWNER lipp"

    if ! curl -sf "$url/health" >/dev/null; then
        PARSE_SERVER_LOGS_FOLDER="$dir/logs" nohup node "$dir/node_modules/.bin/parse-server" --appId lipp --clientKey lipp-client-key \
            --masterKey lipp-master-key --databaseURI "postgres://lipp:lipp@localhost:$port/lipp_parse" \
            --host 127.0.0.1 --port 1337 --mountPath /parse --serverURL "$url/" \
            >"$dir/parse-server.log" 2>&1 </dev/null &
        echo $! >"$dir/parse-server.pid"
        for _ in $(seq 60); do curl -sf "$url/health" >/dev/null && break; sleep 1; done
        curl -sf "$url/health" >/dev/null || { tail -20 "$dir/parse-server.log"; exit 1; }
    fi

    # AppUpdateChecker prompts only when AndroidLastVersion is above the app's version: 1 shows none.
    curl -sf "${keys[@]}" -H "Content-Type: application/json" -X PUT \
        -d '{"params":{"AndroidLastVersion":1,"AndroidLastMaintainedVersion":1}}' "$url/config" >/dev/null
    echo "parse-server running on $url/"
}

stop() {
    if [ -f "$dir/parse-server.pid" ]; then
        pid=$(cat "$dir/parse-server.pid")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
        rm -f "$dir/parse-server.pid"
    fi
    if [ -f "$dir/pg-started" ]; then
        cluster
        pg_ctlcluster "$ver" "$name" stop
        rm -f "$dir/pg-started"
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
