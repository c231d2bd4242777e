#!/usr/bin/env bash
# Builds the stand-in native libraries (stubs/native/*.c) into the folder given as $1,
# which the tests and the start command put on java.library.path.
set -e
out="$1"
mkdir -p "$out"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for c in "$(dirname "$0")"/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$c"
done
