#!/bin/bash
# Builds the JNI stand-ins of this folder (stubs/native/<Name>.c) into <output dir>/lib<Name>.so,
# the names the Java code loads, with gcc and the jni.h of the JDK that javac belongs to, and the
# engine stand-in (stubs/engine/engine.c) as the executable <output dir>/libMobileConnect.so, the
# name MCHandler starts from nativeLibraryDir (both need OpenSSL's headers, libssl-dev).
# Usage: bash stubs/native/build.sh <output dir>
set -euo pipefail
out=${1:?usage: build.sh <output dir>}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for src in "$here"/*.c; do
    name=$(basename "$src" .c)
    gcc -shared -fPIC -O2 -Wall -Wextra -I"$jdk/include" -I"$jdk/include/linux" \
        -o "$out/lib$name.so" "$src" -lpthread -lcrypto
done
gcc -O2 -Wall -Wextra -o "$out/libMobileConnect.so" "$here/../engine/engine.c" -lssl -lcrypto
