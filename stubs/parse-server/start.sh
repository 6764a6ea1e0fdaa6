#!/bin/bash
# Starts the local backend, if not running yet: PostgreSQL (Debian cluster 15/main, with PostGIS;
# role and database created when missing) and parse-server (node index.js, from this folder, in
# the background, logging to logs/server.log). Waits until http://127.0.0.1:1337/parse/health
# answers "ok" (at most 90 s), else fails. Run as root, after
#   apt-get install postgresql postgresql-15-postgis-3   and   npm ci   (in this folder).
set -euo pipefail
cd "$(dirname "$0")"

PG_VERSION=15
PG_CLUSTER=main
DB_NAME=elbevo
DB_USER=elbevo
DB_PASS=elbevo
HEALTH_URL=http://127.0.0.1:1337/parse/health
TIMEOUT=90

health_ok() {
  node -e "fetch('$HEALTH_URL').then(r => r.json()).then(j => process.exit(j.status === 'ok' ? 0 : 1)).catch(() => process.exit(1))"
}

command -v pg_ctlcluster >/dev/null || { echo "start.sh: PostgreSQL is missing (apt-get install postgresql postgresql-15-postgis-3)" >&2; exit 1; }
[ -d node_modules ] || { echo "start.sh: node_modules is missing (run npm ci in $(pwd))" >&2; exit 1; }

# --- PostgreSQL ---
pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1 == v && $2 == c { found = 1 } END { exit !found }' \
  || pg_createcluster "$PG_VERSION" "$PG_CLUSTER"
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1 == v && $2 == c && $4 ~ /online/ { found = 1 } END { exit !found }'; then
  pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
  touch .pg-started-by-start-sh
fi
PG_PORT=$(pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1 == v && $2 == c { print $3 }')
for _ in $(seq 1 30); do
  pg_isready -q -h 127.0.0.1 -p "$PG_PORT" && break
  sleep 1
done
pg_isready -q -h 127.0.0.1 -p "$PG_PORT" || { echo "start.sh: PostgreSQL does not answer on port $PG_PORT" >&2; exit 1; }

psql_admin() {
  PGOPTIONS='-c client_min_messages=warning' runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$PG_PORT" \
    -v db_name="$DB_NAME" -v db_user="$DB_USER" -v db_pass="$DB_PASS" "$@"
}
psql_admin -d postgres <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'db_user', :'db_pass')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'db_user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db_name', :'db_user')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db_name') \gexec
SQL
psql_admin -d "$DB_NAME" -c 'CREATE EXTENSION IF NOT EXISTS postgis'

# --- parse-server ---
if health_ok; then
  echo "parse-server is already running"
  exit 0
fi
if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
  echo "parse-server (pid $(cat server.pid)) is starting"
else
  mkdir -p logs
  export DATABASE_URI="postgres://$DB_USER:$DB_PASS@127.0.0.1:$PG_PORT/$DB_NAME"
  nohup node index.js >> logs/server.log 2>&1 < /dev/null &
  echo $! > server.pid
  echo "parse-server started (pid $!), log: $(pwd)/logs/server.log"
fi

for _ in $(seq 1 "$TIMEOUT"); do
  if health_ok; then
    echo "parse-server is up: $HEALTH_URL"
    exit 0
  fi
  if ! kill -0 "$(cat server.pid)" 2>/dev/null; then
    echo "start.sh: parse-server exited; last log lines:" >&2
    tail -n 30 logs/server.log >&2
    exit 1
  fi
  sleep 1
done
echo "start.sh: $HEALTH_URL did not answer within $TIMEOUT s; last log lines:" >&2
tail -n 30 logs/server.log >&2
exit 1
