#!/bin/sh
# Starts the stand-in server on 127.0.0.1:8080 (the address in target/bbt.jad) and, beside it,
# the client in MicroEmulator on the 176x208 phone of device/bbt/device.xml. Run `mvn -B verify`
# first; prefix with `xvfb-run -a` without a display.
cd "$(dirname "$0")"
java -cp target/classes StandInServer 8080 stubs/server &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "target/lib/*:device" org.microemu.app.Main --device bbt/device.xml target/bbt.jad
