#!/bin/bash
# Stops the local backend that start.sh started: the parse-server process (server.pid) and,
# if start.sh was the one that started it, the PostgreSQL cluster 15/main.
set -uo pipefail
cd "$(dirname "$0")"

if [ -f server.pid ]; then
  pid=$(cat server.pid)
  if kill -0 "$pid" 2>/dev/null && grep -q 'index.js' "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.5
    done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "parse-server (pid $pid) stopped"
  fi
  rm -f server.pid
fi

if [ -f .pg-started-by-start-sh ]; then
  pg_ctlcluster 15 main stop && echo "PostgreSQL 15/main stopped"
  rm -f .pg-started-by-start-sh
fi
exit 0
