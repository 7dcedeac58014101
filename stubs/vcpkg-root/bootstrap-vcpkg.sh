#!/bin/sh
# Stand-in for vcpkg's bootstrap script: the replacement vcpkg command (./vcpkg) needs no building, so
# this only checks that it is there and can run.
cd "$(dirname "$0")" && ./vcpkg help >/dev/null && echo "vcpkg is ready"
