#!/usr/bin/env bash
# Builds the agent, writes a sample server home and resource site into target/sample, serves the
# site on 127.0.0.1:8765 and starts the example host against the home.
set -e
cd "$(dirname "$0")/../.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf target/sample
PORT=8765 bash stubs/example/make-sample.sh target/sample
(cd target/sample/site && exec python3 -m http.server 8765 --bind 127.0.0.1 > ../http.log 2>&1) &
trap 'kill $!' EXIT
sleep 1
java -Djava.util.logging.SimpleFormatter.format='%4$s: %5$s%6$s%n' -cp "target/classes:$(cat target/classpath.txt)" example.ExampleHost target/sample/home
