#!/bin/bash
# Developer check (not used by the Maven build): runs aapt and javac over main sources and stubs into a
# private folder, so several people can compile at once. Needs one `mvn generate-sources` first
# (target/aar-x, target/classes with the AAR classes, target/cp.txt). Log: $OUT/javac.log
cd "$(dirname "$0")/.."
OUT=${1:-$(mktemp -d)}; mkdir -p "$OUT/r" "$OUT/classes"
res=(); pkgs=(com.cyridor.social)
for d in target/aar-x/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1); [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets --auto-add-overlay \
  --custom-package com.cyridor.app --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$OUT/r" > "$OUT/aapt.log" 2>&1 || { echo "aapt failed: $OUT/aapt.log"; tail -20 "$OUT/aapt.log"; }
find "$OUT/r" -name Manifest.java -delete
find src/main/java stubs/java "$OUT/r" -name '*.java' > "$OUT/files.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 20000 -d "$OUT/classes" -cp "target/classes:$(cat target/cp.txt)" @"$OUT/files.txt" > "$OUT/javac.log" 2>&1
echo "javac exit $?; errors: $(grep -c ': error:' "$OUT/javac.log"); log: $OUT/javac.log"
