#!/usr/bin/env bash
# Builds the library, compiles the sample program and the example, and runs the example on the
# sample's class files, or on the directory or jar of class files given as the first argument.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
mkdir -p target/sample target/examples
javac -d target/sample examples/sample/*.java
javac -d target/examples -cp "$cp" examples/LeakExample.java
java -cp "target/examples:$cp" LeakExample "${1:-target/sample}"
