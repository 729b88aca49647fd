#!/usr/bin/env bash
# The start (see README): builds, then runs the app in Robolectric with the optional link given,
# reading commands from standard input. XT_REFERRER is the referrer the Play Store holds.
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dxt.referrer="$XT_REFERRER" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" money.xof.exchange.Demarrage "$@"
