#!/usr/bin/env bash
# Starts or stops the local servers the app talks to: PostgreSQL (a private cluster on 127.0.0.1) and the
# real parse-server on top of it (http://127.0.0.1:1337/parse). Usage: servers.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${PARSE_PGDATA:-/tmp/wander2-pg}
pgport=${PARSE_PGPORT:-5433}
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
pg() { su postgres -s /bin/bash -c "$*"; }
case "${1:-start}" in
start)
  [ -d "$here/node_modules/parse-server" ] || (cd "$here" && npm ci --no-audit --no-fund --loglevel=error)
  if [ ! -f "$data/PG_VERSION" ]; then
    mkdir -p "$data" && chown postgres "$data"
    pg "$bin/initdb -D $data -A trust -U postgres" >/dev/null
  fi
  pg "$bin/pg_ctl -D $data status" >/dev/null 2>&1 \
    || pg "$bin/pg_ctl -D $data -o '-p $pgport -k /tmp -c listen_addresses=127.0.0.1' -l $data/log -w start" >/dev/null
  pg "psql -h 127.0.0.1 -p $pgport -U postgres -tc \"select 1 from pg_database where datname='parse'\"" | grep -q 1 \
    || pg "createdb -h 127.0.0.1 -p $pgport -U postgres parse"
  curl -sf -H 'X-Parse-Application-Id: wander2' http://127.0.0.1:1337/parse/health >/dev/null && exit 0
  (cd "$here" && nohup node_modules/.bin/parse-server --appId wander2 --masterKey wander2-master \
    --clientKey wander2-client --databaseURI "postgres://postgres@127.0.0.1:$pgport/parse" \
    --logsFolder /tmp/wander2-parse-logs --port 1337 --host 127.0.0.1 --mountPath /parse --allowClientClassCreation true > /tmp/wander2-parse.log 2>&1 &
    echo $! > /tmp/wander2-parse.pid)
  for i in $(seq 60); do
    curl -sf -H 'X-Parse-Application-Id: wander2' http://127.0.0.1:1337/parse/health >/dev/null && exit 0
    sleep 1
  done
  echo "parse-server did not start:" >&2; tail -20 /tmp/wander2-parse.log >&2; exit 1
  ;;
stop)
  [ -f /tmp/wander2-parse.pid ] && kill "$(cat /tmp/wander2-parse.pid)" 2>/dev/null || true
  rm -f /tmp/wander2-parse.pid
  pg "$bin/pg_ctl -D $data -m fast stop" >/dev/null 2>&1 || true
  ;;
esac
