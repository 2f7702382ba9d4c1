#!/usr/bin/env bash
# Starts the service's three hosts on loopback, in the background, from served packages doing the real
# work: Apache Kafka's broker (KRaft, localhost:9092), dynalite for DynamoDB (127.0.0.1:8000, in memory)
# and ElasticMQ for SQS (127.0.0.1:9324, FIFO queue webhook-events.fifo). A host already answering is
# left as it is. Creates the DynamoDB tables, writes the PIDs to stubs/.run/pids and exits 0.
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/.run"
mkdir -p "$RUN"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
  for _ in $(seq 120); do up "$1" && return 0; sleep 0.5; done
  echo "hosts.sh: nothing answers on port $1, see $RUN/$2.log" >&2
  exit 1
}
start() { # name, command...
  local name=$1; shift
  nohup "$@" >"$RUN/$name.log" 2>&1 &
  echo $! >>"$RUN/pids"
}

[ -s "$RUN/cp.txt" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$RUN/cp.txt"
[ -x "$RUN/node_modules/.bin/dynalite" ] || npm install --prefix "$RUN" --no-save --no-audit --no-fund dynalite@4.0.0 >/dev/null
CP=$(cat "$RUN/cp.txt")

if ! up 9092; then
  cat >"$RUN/kafka.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
log.dirs=$RUN/kafka-data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
  # One fixed cluster id, so that a data folder formatted before is taken as it is.
  java -cp "$CP" kafka.tools.StorageTool format --ignore-formatted -t yLnCXsV9QAmtB9IikdF8nw \
    -c "$RUN/kafka.properties" >"$RUN/kafka-format.log" 2>&1
  start kafka java -cp "$CP" kafka.Kafka "$RUN/kafka.properties"
fi
if ! up 9324; then
  cat >"$RUN/elasticmq.conf" <<CONF
include classpath("application.conf")
node-address { protocol = http, host = 127.0.0.1, port = 9324, context-path = "" }
rest-sqs { enabled = true, bind-port = 9324, bind-hostname = "127.0.0.1" }
rest-stats { enabled = false }
queues { "webhook-events.fifo" { fifo = true } }
CONF
  start elasticmq java -Dconfig.file="$RUN/elasticmq.conf" -cp "$CP" org.elasticmq.server.Main
fi
up 8000 || start dynalite "$RUN/node_modules/.bin/dynalite" --host 127.0.0.1 --port 8000 --createTableMs 0

wait_for 9092 kafka
wait_for 9324 elasticmq
wait_for 8000 dynalite

# The tables as DynamoDbTableNameResolver names them from the settings: prefix-rawName-postfix.
settings=../src/main/resources/application.yml
prefix=$(sed -n 's/^ *table-prefix: *//p' "$settings")
postfix=$(sed -n 's/^ *table-postfix: *//p' "$settings")
for table in webhook_action:webhookActionId webhook_subscription:id webhook_event_mapping:applicationDomainEvent; do
  key=${table#*:}
  curl -s -o /dev/null --aws-sigv4 aws:amz:us-east-1:dynamodb --user local:local http://127.0.0.1:8000/ \
    -H 'Content-Type: application/x-amz-json-1.0' -H 'X-Amz-Target: DynamoDB_20120810.CreateTable' \
    -d "{\"TableName\":\"$prefix-${table%%:*}-$postfix\",\"KeySchema\":[{\"AttributeName\":\"$key\",\"KeyType\":\"HASH\"}],
      \"AttributeDefinitions\":[{\"AttributeName\":\"$key\",\"AttributeType\":\"S\"}],
      \"ProvisionedThroughput\":{\"ReadCapacityUnits\":5,\"WriteCapacityUnits\":5}}"
done
echo "hosts.sh: Kafka localhost:9092, DynamoDB 127.0.0.1:8000, SQS 127.0.0.1:9324 are up (PIDs in $RUN/pids)"
