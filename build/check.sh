#!/bin/bash
# Compiles the whole tree into a scratch folder and prints the errors in files whose path holds $1.
# Needs one `mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt` first.
cd "$(dirname "$0")/.."
OUT=$(mktemp -d)
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$OUT" -cp "$(cat target/cp.txt):target/classes" \
    $(find src/main/java stubs target/generated-sources/r target/aars/com.github.chrisbanes.pulltorefresh.library-2.1.1/src -name '*.java' 2>/dev/null) 2>&1 \
    | grep -A3 -F "${1:-.java}"
rm -rf "$OUT"
