#!/usr/bin/env bash
# Builds the app and runs its tests; arguments go on to Maven (e.g. -Dtest=MainActivityTest).
# The tests run in a network namespace of their own, with loopback and a veth pair carrying the
# made-up test subnet 192.0.2.0/24: the phone is 192.0.2.1, discovery stand-ins answer from .2 to
# .4. UDP discovery broadcasts on every interface, so nothing here reaches the real network.
set -euo pipefail
cd "$(dirname "$0")/.."
# On the network: fetch every dependency and plugin, surefire's test provider included.
mvn -B -q test -DskipTests dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
exec unshare -n bash -c '
  set -e
  ip link set lo up
  ip link add qcb0 type veth peer name qcb1
  ip addr add 192.0.2.1/24 brd + dev qcb0
  ip addr add 192.0.2.2/24 brd + dev qcb1
  ip addr add 192.0.2.3/24 brd + dev qcb1
  ip addr add 192.0.2.4/24 brd + dev qcb1
  ip link set qcb0 up
  ip link set qcb1 up
  mvn -B -o test "$@"' test "$@"
