#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase initialize): copies src/main/java to
# target/main-src and src/test/java to target/test-src, less each path listed
# in the excludes file ('#' starts a comment). A line names a file or folder
# under src/main/java, or one under the test tree written as src/test/java/...
# The compilers read the copies.
set -euo pipefail
base=$1 target=$2 list=$3
rm -rf "$target/main-src" "$target/test-src"
mkdir -p "$target/main-src" "$target/test-src"
cp -r "$base/src/main/java/." "$target/main-src/"
[ -d "$base/src/test/java" ] && cp -r "$base/src/test/java/." "$target/test-src/"
sed 's/#.*//' "$list" | while read -r path; do
  case "$path" in
    "") ;;
    src/test/java/*) rm -rf "$target/test-src/${path#src/test/java/}" ;;
    *) rm -rf "$target/main-src/$path" ;;
  esac
done
exit 0
