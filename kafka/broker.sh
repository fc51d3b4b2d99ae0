#!/usr/bin/env bash
# The real Kafka broker (org.apache.kafka:kafka_2.13:3.5.2, KRaft) on localhost:9092, storage in
# kafka/data, formatted on first use.
#   bash kafka/broker.sh            runs it in the foreground
#   bash kafka/broker.sh CMD ARGS   starts it, runs CMD ARGS, stops it, and exits as CMD did
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -s lib/classpath ]; then
    mvn -B -q dependency:build-classpath -Dmdep.outputFile=lib/classpath
fi
cp=$(cat lib/classpath)
if [ ! -f data/meta.properties ]; then
    java -cp "$cp" kafka.tools.StorageTool format -c server.properties \
        -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)"
fi
broker=(java -Xmx512m -cp "$cp" kafka.Kafka server.properties)
if [ $# -eq 0 ]; then
    exec "${broker[@]}"
fi
"${broker[@]}" > data/broker.log 2>&1 &
pid=$!
trap 'kill $pid; wait $pid || true' EXIT
for _ in $(seq 120); do
    (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null && break
    kill -0 $pid || { cat data/broker.log; exit 1; }
    sleep 1
done
echo "Kafka broker running on localhost:9092"
cd - > /dev/null
"$@"
