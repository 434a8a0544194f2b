#!/usr/bin/env bash
# The README's test command: builds every bundle, runs the headless and UI OSGi tests and materializes the
# product that run.sh starts. Tycho 4.0.13 needs Maven 3.9: Maven 3.9.11 is fetched once as an ordinary Maven
# artifact (org.apache.maven:apache-maven:3.9.11:tar.gz:bin) and unpacked under ~/.m2. The UI tests need a
# display: without DISPLAY an Xvfb is started and stopped again (Debian: apt-get install -y xvfb libgtk-3-0).
set -euo pipefail
cd "$(dirname "$0")"
M2=${HOME}/.m2/maven-3.9.11
if [ ! -x "$M2/apache-maven-3.9.11/bin/mvn" ]; then
  # run outside the reactor: the reactor's pom needs Tycho, which an older mvn cannot load
  (cd "$(mktemp -d)" && mvn -q -B dependency:unpack -Dartifact=org.apache.maven:apache-maven:3.9.11:tar.gz:bin -DoutputDirectory="$M2")
fi
MVN="$M2/apache-maven-3.9.11/bin/mvn"
if [ -z "${DISPLAY:-}" ]; then
  DISP=${XVFB_DISPLAY:-:98}
  Xvfb "$DISP" -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
  XVFB_PID=$!
  trap 'kill "$XVFB_PID" 2>/dev/null || true' EXIT
  sleep 1
  export DISPLAY="$DISP"
fi
"$MVN" -B clean verify "$@"
