#!/bin/sh
# Lays out the install the handlers expect around this project: its parent folder gets tools/,
# config/ and compilers/ (links to the stand-ins here and to Debian's arm-none-eabi-objcopy), so that
# a JVM whose working directory is the project's root finds them at ../tools, ../config, ../compilers.
project=$(cd "$(dirname "$0")/.." && pwd)
for d in tools config compilers; do
	ln -sfn "$project/stubs/$d" "$project/../$d"
done
