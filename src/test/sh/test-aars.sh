#!/bin/sh
# Tests only: unpacks the classes of every AAR in the current folder into $1, and writes each AAR's
# R class from its R.txt under $2 (an app build gives the real ids; here every id is a distinct
# placeholder 0x7e......, enough for the view tags the AndroidX libraries set).
set -e
rm -rf "$2"
i=0
for a in *.aar; do
    i=$((i + 1))
    unzip -p "$a" classes.jar > classes.tmp
    unzip -qo classes.tmp -d "$1" -x 'META-INF/*'
    unzip -l "$a" R.txt > /dev/null 2>&1 || continue
    p=$(unzip -p "$a" AndroidManifest.xml | tr '\n' ' ' | sed 's/.*package="\([^"]*\)".*/\1/')
    mkdir -p "$2/$i"
    unzip -p "$a" R.txt | awk -v p="$p" -v n=$((i * 4096)) '
        BEGIN { printf "package %s;\npublic final class R {\n", p }
        $2 != t { if (t) print "}"; t = $2; printf "public static final class %s {\n", t }
        $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); printf "public static final int[] %s = %s;\n", $3, v; next }
        { v = $2 == "styleable" ? $4 : sprintf("0x7e%06x", ++n); printf "public static final int %s = %s;\n", $3, v }
        END { if (t) print "}"; print "}" }' > "$2/$i/R.java"
done
rm -f classes.tmp
