#!/bin/bash
# Starts the app: the web service stand-in on a free loopback port, the app pointed at it, and
# MainActivity under Robolectric; prints the visible texts of every window and writes a PNG
# (default target/screenshots/start.png).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test -Dmdep.excludeTypes=aar
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  projects.fahad.com.bingo.StartMain "${1:-target/screenshots/start.png}"
