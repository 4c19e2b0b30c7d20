#!/bin/bash
# Builds the stand-in for the VPN engine (engine.c) as the executable <output dir>/libMobileConnect.so, the
# name MCHandler starts from nativeLibraryDir. Needs gcc and OpenSSL's headers (libssl-dev).
# Usage: bash stubs/engine/build.sh <output dir>
set -euo pipefail
out=${1:?usage: build.sh <output dir>}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -O2 -Wall -Wextra -o "$out/libMobileConnect.so" "$here/engine.c" -lssl -lcrypto
