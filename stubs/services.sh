#!/usr/bin/env bash
# Starts what the tests and the token jobs need, when it is not running yet: pcscd with the
# project's reader config (stubs/pcscd) and the stand-in token (stubs/token/VirtualRutoken.java).
# Waits until the token is in the reader "Aktiv Co. ruToken 00 00".
set -eu
cd "$(dirname "$0")/.."
log=${TMPDIR:-/tmp}/VirtualRutoken.log
if ! pgrep -x pcscd >/dev/null; then
  pcscd -c "$PWD/stubs/pcscd"
fi
pgrep -f VirtualRutoken.java >/dev/null && exit 0
nohup java stubs/token/VirtualRutoken.java >"$log" 2>&1 &
for i in $(seq 60); do
  grep -q "connected to vpcd" "$log" && exit 0
  sleep 1
done
echo "services: the stand-in token did not reach pcscd, see $log" >&2
exit 1
