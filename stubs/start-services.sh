#!/bin/bash
# Starts the local stand-ins the quillo client talks to (run as root; idempotent):
#   ejabberd (chat-one.example, chat-two.example) on 127.0.0.1:5222 (c2s), :5347 (component), :5280 (/api),
#   RegService (registration web service stand-in)   on 127.0.0.1:80  (http://imservice.example/mob_reg.php),
#   CheckService (subscription check stand-in, always refuses) as component mmcauth.imservice-intl.example.
# Usage: stubs/start-services.sh [stop]      Run files and logs: $QUILLO_RUN_DIR (default /tmp/quillo-services).
# A fresh ejabberd start wipes the account database unless KEEP_SPOOL=1.
set -e
STUBS="$(cd "$(dirname "$0")" && pwd)"
RUN="${QUILLO_RUN_DIR:-/tmp/quillo-services}"
CTL=(ejabberdctl -n quillo@localhost -c "$RUN/ejabberdctl.cfg" -f "$RUN/ejabberd.yml" -s "$RUN/spool" -l "$RUN/log")

stop_pid() { # name
  if [ -f "$RUN/$1.pid" ]; then kill "$(cat "$RUN/$1.pid")" 2>/dev/null || true; rm -f "$RUN/$1.pid"; fi
}
alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # what, test...
  local what=$1; shift
  for _ in $(seq 1 120); do "$@" && return 0; sleep 0.5; done
  echo "start-services: $what did not come up (logs in $RUN)" >&2; exit 1
}

if [ "$1" = "stop" ]; then
  stop_pid checkservice; stop_pid regservice
  if [ -f "$RUN/ejabberd.yml" ] && "${CTL[@]}" status >/dev/null 2>&1; then
    "${CTL[@]}" stop >/dev/null; "${CTL[@]}" stopped >/dev/null 2>&1 || true
  fi
  echo "services stopped"; exit 0
fi

if ! command -v ejabberdctl >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ejabberd >/dev/null
fi
command -v java >/dev/null || { echo "start-services: java not found" >&2; exit 1; }

for h in chat-one.example chat-two.example conference.chat-one.example conference.chat-two.example \
         pubsub.chat-one.example imservice.example; do
  grep -Eq "^127\.0\.0\.1([[:space:]].*)?[[:space:]]$h([[:space:]]|\$)" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done

mkdir -p "$RUN"
cp "$STUBS/ejabberd.yml" "$STUBS/ejabberdctl.cfg" "$RUN/"
if ! "${CTL[@]}" status >/dev/null 2>&1; then
  [ "${KEEP_SPOOL:-0}" = 1 ] || rm -rf "$RUN/spool"
  mkdir -p "$RUN/spool" "$RUN/log"
  chown -R ejabberd:ejabberd "$RUN/spool" "$RUN/log"
  chmod 755 "$RUN"; chmod 644 "$RUN/ejabberd.yml" "$RUN/ejabberdctl.cfg"
  "${CTL[@]}" start
  stop_pid checkservice # so that the wait below sees it connect to this ejabberd
  "${CTL[@]}" started >/dev/null 2>&1 || true
fi
wait_for "ejabberd (5222)" port_open 5222
wait_for "ejabberd (5280)" port_open 5280

if ! alive regservice; then
  setsid nohup java "$STUBS/RegService.java" >"$RUN/regservice.log" 2>&1 < /dev/null &
  echo $! > "$RUN/regservice.pid"
fi
wait_for "RegService (80)" port_open 80

if ! alive checkservice; then
  setsid nohup java "$STUBS/CheckService.java" >"$RUN/checkservice.log" 2>&1 < /dev/null &
  echo $! > "$RUN/checkservice.pid"
fi
wait_for "CheckService" grep -q "component connected" "$RUN/checkservice.log"
echo "services running (logs in $RUN)"
