#!/bin/sh
# Stand-in for the serial device on COM1: a pseudo-terminal at /dev/COM1 that sends back every byte written to it.
exec socat PTY,link=/dev/COM1,raw,echo=0 PIPE
