#!/usr/bin/env bash
# Makes ESainfo.txt, the test password file: one row a line, "dataid"dataName"user"password.
# Inside: a 16-byte head under DES/ECB with an all-zero key, whose bytes 2..9 are the DES key of the
# space-padded text; the whole is then Blowfish/CFB under SamUtil's KEY and IV.
set -e
cd "$(dirname "$0")"
key=133457799BBCDFF1
legacy="-provider legacy -provider default"
des() { openssl enc -des-ecb -nopad -K "$1" $legacy; }
text='"1001"scott_ds"scott@jdbc:oracle:thin:@localhost:1521:ORCL1"tiger
"1002"alice_ds"alice@jdbc:oracle:thin:@localhost:1521:ORCL2"wonderland
"1003"plain_ds"plainuser"secret
'
while [ $(( ${#text} % 8 )) -ne 0 ]; do text="$text "; done
{ printf '%s' "0000${key}000000000000" | xxd -r -p | des 0000000000000000
  printf '%s' "$text" | des "$key"; } |
  openssl enc -bf-cfb -K 0123456789ABCDEFF0E1D2C3B4A59687 -iv FEDCBA9876543210 $legacy > ESainfo.txt
