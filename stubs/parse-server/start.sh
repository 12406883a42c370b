#!/usr/bin/env bash
# The app's local backend stand-in: starts PostgreSQL/PostGIS (a throw-away cluster) and parse-server,
# then loads config.json as the ParseConfig. Idempotent: if the server already answers, it only reloads the config.
set -euo pipefail
cd "$(dirname "$0")"

export RUN_DIR="${RUN_DIR:-/tmp/dorvetia-backend}"
export PARSE_PORT="${PARSE_PORT:-1337}" PG_PORT="${PG_PORT:-5433}"
export PARSE_APP_ID="${PARSE_APP_ID:-dorvetia}" PARSE_MASTER_KEY="${PARSE_MASTER_KEY:-dorvetia-master}"
export PG_USER="${PG_USER:-dorvetia}" PG_PASSWORD="${PG_PASSWORD:-dorvetia}" PG_DATABASE="${PG_DATABASE:-dorvetia}"
PG_BIN=/usr/lib/postgresql/15/bin
PGDATA="$RUN_DIR/pg"
URL="http://127.0.0.1:$PARSE_PORT/parse"

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
healthy() { curl -fsS -m 2 "$URL/health" 2>/dev/null | grep -q '"ok"'; }
load_config() {
  { printf '{"params":'; sed "s#http://127.0.0.1:1337#http://127.0.0.1:$PARSE_PORT#g" config.json; printf '}'; } |
    curl -fsS -X PUT "$URL/config" -H "X-Parse-Application-Id: $PARSE_APP_ID" \
      -H "X-Parse-Master-Key: $PARSE_MASTER_KEY" -H 'Content-Type: application/json' --data-binary @- >/dev/null
  echo "ParseConfig loaded from config.json"
}
# PostgreSQL answers no rows to a $ne on a field its class has never held (whereNotEqualTo("isDeleted", true)
# on offers no one deleted): declare the optional flags the app filters on. POST makes the class, PUT adds the
# field to a class that exists; the one that does not apply fails, quietly.
load_schema() {
  for field in Offer.isDeleted Extra.isEnabled Vehicle.isDeleted; do
    body="{\"className\":\"${field%%.*}\",\"fields\":{\"${field#*.}\":{\"type\":\"Boolean\"}}}"
    for method in POST PUT; do
      curl -sS -o /dev/null -X $method "$URL/schemas/${field%%.*}" -H "X-Parse-Application-Id: $PARSE_APP_ID" \
        -H "X-Parse-Master-Key: $PARSE_MASTER_KEY" -H 'Content-Type: application/json' -d "$body"
    done
  done
}
where() { echo "mails: $RUN_DIR/mails.jsonl  pushes: $RUN_DIR/pushes.jsonl  log: $RUN_DIR/parse-server.log"; }

if healthy; then
  load_config; load_schema; where; exit 0
fi

# PostgreSQL 15 + PostGIS from Debian, only if missing.
if [ ! -x "$PG_BIN/initdb" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql-15 postgresql-15-postgis-3
fi

mkdir -p "$RUN_DIR"
chmod 755 "$RUN_DIR"
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"
  [ "$(id -u)" = 0 ] && chown postgres "$PGDATA"
  as_pg "$PG_BIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C >/dev/null
fi
if ! as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -w -l "$PGDATA/postgres.log" \
    -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''" start >/dev/null
fi
psql_pg() { PGOPTIONS="-c client_min_messages=warning" "$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
[ -n "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname='$PG_USER'")" ] ||
  psql_pg -c "CREATE ROLE $PG_USER LOGIN PASSWORD '$PG_PASSWORD'"
[ -n "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname='$PG_DATABASE'")" ] ||
  psql_pg -c "CREATE DATABASE $PG_DATABASE OWNER $PG_USER"
psql_pg -d "$PG_DATABASE" -c "CREATE EXTENSION IF NOT EXISTS postgis"

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund

# parse-server in the background; its pid and log in the run dir.
setsid nohup node index.js >>"$RUN_DIR/parse-server.log" 2>&1 </dev/null &
echo $! >"$RUN_DIR/parse-server.pid"
for _ in $(seq 1 60); do
  healthy && break
  if ! kill -0 "$(cat "$RUN_DIR/parse-server.pid")" 2>/dev/null; then
    echo "parse-server exited; last lines of $RUN_DIR/parse-server.log:" >&2
    tail -n 30 "$RUN_DIR/parse-server.log" >&2; exit 1
  fi
  sleep 1
done
healthy || { echo "parse-server did not answer $URL/health within 60 s" >&2; exit 1; }
echo "parse-server up at $URL (app id $PARSE_APP_ID)"
load_config
load_schema
where
