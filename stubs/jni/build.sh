#!/bin/sh
# Builds the stand-ins for the missing native libraries into the folder given as the argument:
#   libexiv2-jni.so      (exiv2-jni.cpp, on Debian's libexiv2: apt-get install libexiv2-dev)
#   libfunctions-jni.so  (functions-jni.c, which reads EXIF orientation through libexiv2-jni)
# Usage: stubs/jni/build.sh target/native
# Run the JVM with -Djava.library.path=<that folder> so that System.loadLibrary finds them.
set -e
out=${1:?usage: $0 OUTPUT_DIR}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
jdk=$(dirname "$(readlink -f "$(command -v javac)")")/..
inc="-I$jdk/include -I$jdk/include/linux"
exiv2_cflags=$(pkg-config --cflags exiv2 2>/dev/null || true)
exiv2_libs=$(pkg-config --libs exiv2 2>/dev/null || echo -lexiv2)
g++ -shared -fPIC -O2 -Wno-deprecated-declarations $inc $exiv2_cflags \
    -o "$out/libexiv2-jni.so" "$here/exiv2-jni.cpp" $exiv2_libs
gcc -shared -fPIC -O2 $inc \
    -o "$out/libfunctions-jni.so" "$here/functions-jni.c" \
    -L"$out" -lexiv2-jni -Wl,-rpath,'$ORIGIN'
