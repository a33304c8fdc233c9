#!/usr/bin/env bash
# Installs ClamAV's clamd from Debian's packages if missing and starts it on 127.0.0.1 with a temporary
# configuration and a one-line signature database made from the EICAR test string (no signature
# download is possible offline). Idempotent: does nothing if clamd already answers on the port.
# Usage: bash .ci/clamd.sh [port]   (default 3310, as conf/antivirus.properties says)
set -euo pipefail
PORT="${1:-${CLAMD_PORT:-3310}}"
DIR="${CLAMD_DIR:-/tmp/clamd-$PORT}"

ping_clamd() {
  { exec 3<>"/dev/tcp/127.0.0.1/$PORT"; } 2>/dev/null || return 1
  printf 'zPING\0' >&3
  local reply
  reply=$(timeout 5 head -c 4 <&3 2>/dev/null || true)
  exec 3<&- 3>&-
  [ "$reply" = "PONG" ]
}

if ping_clamd; then echo "clamd answers on 127.0.0.1:$PORT"; exit 0; fi

if ! command -v clamd >/dev/null 2>&1 && [ ! -x /usr/sbin/clamd ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q >/dev/null
  apt-get install -y -q clamav-daemon >/dev/null
fi
CLAMD=$(command -v clamd || echo /usr/sbin/clamd)

mkdir -p "$DIR/db"
# The EICAR test string, as a body signature (name:target:offset:hex).
EICAR='X5O!P%@AP[4\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*'
printf 'Eicar-Test-Signature:0:*:%s\n' "$(printf '%s' "$EICAR" | od -An -tx1 | tr -d ' \n')" > "$DIR/db/eicar.ndb"
cat > "$DIR/clamd.conf" <<EOF
TCPSocket $PORT
TCPAddr 127.0.0.1
DatabaseDirectory $DIR/db
PidFile $DIR/clamd.pid
LogFile $DIR/clamd.log
Foreground no
StreamMaxLength 30M
EOF
"$CLAMD" --config-file="$DIR/clamd.conf"

for _ in $(seq 1 60); do
  if ping_clamd; then echo "clamd answers on 127.0.0.1:$PORT"; exit 0; fi
  sleep 1
done
echo "clamd did not answer on 127.0.0.1:$PORT; log:" >&2
cat "$DIR/clamd.log" >&2 || true
exit 1
