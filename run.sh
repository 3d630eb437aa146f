#!/usr/bin/env bash
# Starts the stand-in host with one part's plug-in (or none) and its console:
#   ./run.sh [PART] [FILE]    reads commands from FILE, or from standard input.
# Build first with: mvn -B install   (or -DskipTests)
set -euo pipefail
cd "$(dirname "$0")"
part=stubs
if [ $# -gt 0 ] && [ -d "$1" ] && [ "$1" != stubs ]; then part=$1; shift; fi
if [ ! -f "$part/target/classpath.txt" ]; then
  echo "$part is not built: run mvn -B install first" >&2; exit 1
fi
cp="$part/target/classes"
# The host's own classes first, so a stubs jar another build installed doesn't stand in for them.
[ "$part" = stubs ] || cp="$cp:stubs/target/classes"
cp="$cp:$(cat "$part/target/classpath.txt")"
opens="--add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.desktop/java.awt.font=ALL-UNNAMED"
exec java $opens ${HOST_OPTS:-} -cp "$cp" host.Console "$@"
