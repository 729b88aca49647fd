#!/usr/bin/env bash
# Build step, run by pom.xml after Maven has copied each AAR into target/aar: unpacks it, puts its
# classes on the class path (target/classes), writes its R class from its R.txt (ids only: its
# resources are not linked here; the R.txt placeholders 0x0 get distinct ids in package 0x7e), then links the app's resources into target/app.ap_ with Debian's
# aapt, the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/../target"
mkdir -p classes generated-sources/r
k=0
for a in aar/*.aar; do
  d=${a%.aar}
  mkdir -p "$d" && unzip -o -q "$a" classes.jar R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
  [ -s "$d/R.txt" ] || continue
  paquet=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  r=generated-sources/r/${paquet//.//}/R.java
  mkdir -p "$(dirname "$r")"
  k=$((k + 1))
  awk -v p="$paquet" -v base=$((0x7e000000 + k * 4096)) '{ v = $4; if (v == "0x0") v = base + NR; for (i = 5; i <= NF; i++) v = v " " $i
      c[$2] = c[$2] "    public static " $1 " " $3 " = " v ";\n" }
    END { print "package " p ";\npublic final class R {"
      for (k in c) printf "  public static final class %s {\n%s  }\n", k, c[k]; print "}" }' "$d/R.txt" > "$r"
done
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
