#!/usr/bin/env bash
# The app's local backend stand-in: stops the parse-server and the PostgreSQL cluster that start.sh started.
# Exits 0 when nothing runs. The data stays in $RUN_DIR (delete that folder for a clean start).
set -uo pipefail
RUN_DIR="${RUN_DIR:-/tmp/dorvetia-backend}"
PGDATA="$RUN_DIR/pg"
PG_BIN=/usr/lib/postgresql/15/bin

pidfile="$RUN_DIR/parse-server.pid"
if [ -f "$pidfile" ]; then
  pid="$(cat "$pidfile")"
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$pid" 2>/dev/null || true
    echo "parse-server stopped"
  fi
  rm -f "$pidfile"
fi

if [ -f "$PGDATA/postmaster.pid" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null 2>&1 && echo "PostgreSQL stopped"
  else
    "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null 2>&1 && echo "PostgreSQL stopped"
  fi
fi
exit 0
