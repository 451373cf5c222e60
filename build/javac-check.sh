#!/usr/bin/env bash
# Compiles the given source files/folders (plus stubs/ and the generated R) against the build's class path,
# to see the errors of files not in the pom's list. Run `mvn -B -q compile` once first (with -Dbuild.dir=DIR, then BUILD_DIR=DIR here). Usage: build/javac-check.sh PATH...
cd "$(dirname "$0")/.."
# The class path of the build's dependencies, written once.
[ -s target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >&2
out=$(mktemp -d)
find "$@" stubs "${BUILD_DIR:-target}/generated-sources/r" src/main/java/com/velnenor/lifelog/logger/R.java -name '*.java' 2>/dev/null | sort -u > "$out/files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -source 1.8 -target 1.8 -d "$out/classes" \
  -cp "${BUILD_DIR:-target}/classes:$(cat target/cp.txt)" -sourcepath "$out/none" @"$out/files" 2>&1 | grep -v '^warning\|^Note:\|^1 warning'
rm -rf "$out"
