#!/usr/bin/env bash
# Stand-in for a Modbus RTU board on a serial port (DeviceType device_modbus_vcp, ModbusVCP_device):
# Debian's socat makes a pseudo-terminal pair; the program opens one end under a name jssc's
# SerialPortList lists (/dev/ttyUSB90 unless given), standins.ModbusSlave (jlibmodbus's RTU slave,
# 9600 8N1) serves the other end, which is kept out of /dev so that the port list shows only the
# program's end. Needs socat (apt-get install socat) and the right to create links in /dev (root).
#
# Usage: stubs/standins/modbus-rtu.sh [PORT] [SLAVE_ID] [hr:ADDR=VALUE ...]
#   e.g. stubs/standins/modbus-rtu.sh /dev/ttyUSB90 1
# By hand, the same two commands:
#   socat pty,raw,echo=0,link=/dev/ttyUSB90,mode=666 pty,raw,echo=0,link=/tmp/standin-modbus-rtu-slave &
#   mvn -B -q compile exec:java -Dexec.mainClass=standins.ModbusSlave -Dexec.args="rtu /tmp/standin-modbus-rtu-slave 1"
set -euo pipefail

PORT=${1:-/dev/ttyUSB90}
SLAVE_ID=${2:-1}
shift $(( $# > 2 ? 2 : $# ))
SLAVE_END=/tmp/standin-modbus-rtu-slave

cd "$(dirname "$0")/../.."

socat pty,raw,echo=0,link="$PORT",mode=666 pty,raw,echo=0,link="$SLAVE_END" &
SOCAT_PID=$!
trap 'kill "$SOCAT_PID" 2>/dev/null || true' EXIT INT TERM

for _ in $(seq 50); do
    [ -e "$PORT" ] && [ -e "$SLAVE_END" ] && break
    sleep 0.1
done
[ -e "$PORT" ] && [ -e "$SLAVE_END" ] || { echo "socat did not make $PORT and $SLAVE_END" >&2; exit 1; }
echo "program's port: $PORT  (slave end: $SLAVE_END)"

mvn -B -q compile exec:java -Dexec.mainClass=standins.ModbusSlave -Dexec.args="rtu $SLAVE_END $SLAVE_ID $*"
