#!/usr/bin/env python3
"""Packs the game's data, kept here as text, into the binary files the game reads from its jar.

Usage: pack.py SRC_DIR OUT_DIR. Every *.txt in SRC_DIR is read; '#' starts a comment. Ids are
written FILE:ENTRY. Lines:
  str ID TEXT                 a string, into l0_FILE (writeUTF)
  sprite ID... [WxH] [@X,Y] [frames=N] [ms=N] [color=RRGGBB] [loop]
                              placeholder sprites: N frames (16) of one box WxH (16x16) whose
                              top-left is X,Y from the sprite's position (centred), each N ms (100),
                              played once unless loop
  raw ID [byte|short|int N ...]   bytes, big-endian; a type word applies to the numbers after it;
                              more raw lines for the same ID append to it
  midi ID NOTE ...            a format-0 MIDI file of quarter notes
  png ID W H RRGGBB           a PNG filled with one colour
  menu ID ... end             the menu graph (see menu.txt)
Containers (see MainCanvas.loadFile): u32 total length, u32 count, count x u32 offset, entries.
Entries that no line fills are empty.
"""
import glob, os, struct, sys, zlib

files = {}


def put(ref, data, append=False):
    f, e = ref.split(":")
    entries = files.setdefault(f, {})
    entries[int(e)] = (entries.get(int(e), b"") if append else b"") + data


def ref_id(ref):
    f, e = ref.split(":")
    return int(f) << 16 | int(e)


FORMATS = {"byte": ">B", "short": ">h", "int": ">i"}


def raw(tokens):
    out, kind = b"", "int"
    for t in tokens:
        if t in FORMATS:
            kind = t
            continue
        n = ref_id(t) if ":" in t else int(t, 0)
        out += struct.pack(FORMATS[kind], n & 255 if kind == "byte" else n)
    return out


def sprite(tokens):
    w, h, frames, ms, cyclic, xy, color = 16, 16, 16, 100, 0, None, None
    for t in tokens:
        if "x" in t and t[0].isdigit():
            w, h = map(int, t.split("x"))
        elif t.startswith("@"):
            xy = tuple(map(int, t[1:].split(",")))
        elif t.startswith("frames="):
            frames = int(t[7:])
        elif t.startswith("ms="):
            ms = int(t[3:])
        elif t.startswith("color="):
            color = int(t[6:], 16)
        elif t == "loop":
            cyclic = 1
    x, y = xy if xy else (-(w // 2), -(h // 2))
    return w, h, frames, ms, cyclic, x, y, color


def sprite_bytes(sid, spec):
    w, h, frames, ms, cyclic, x, y, color = spec
    if color is None:
        color = (sid * 2654435761 >> 8) & 0x7F7F7F | 0x404040
    # Sprite header: short geometry and durations (flags 3), then links: frame 0 holds the data,
    # the others share it.
    out = struct.pack(">BBBBhhhhB", 3, frames, cyclic, 0, x, y, w, h, 0)
    out += bytes([255] + [0] * (frames - 1))
    out += struct.pack(">%dH" % frames, *([ms] * frames))
    out += b"\0"  # no modules
    # FrameData: six boxes (hit box and handles 1-5), all the frame's box, and one filled rect.
    out += bytes([6]) + struct.pack(">hhhh", x, y, w, h) * 6
    out += bytes([1, 2]) + struct.pack(">ihhhh", color, x, y, w, h)
    return out


def midi(notes):
    track = b""
    for n in notes:
        track += bytes([0, 0x90, n, 100]) + bytes([0x60, 0x80, n, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def menu(lines):
    """The menu graph that SpriteMenu.load reads: links, kinds and one record per state."""
    links, kinds, records = {}, {}, {}
    for words in lines:
        op, args = words[0], words[1:]
        if op == "links":
            for pair in args:
                a, b = pair.split("=")
                links[int(a)] = int(b)
        elif op == "states":
            nkinds, cells, choices, pairs, first = map(int, args)
        elif op == "cell":
            # cell STATE KIND LAYOUT ALIGN STYLE TITLE LEFTITEM LEFTLINK RIGHTITEM RIGHTLINK
            kinds[int(args[0])] = int(args[1])
            cell = records[int(args[0])] = [0, raw(["byte"] + args[2:5] + ["int", args[5], "-1", "byte", "0", "1"]
                                                   + args[6:10])]
        elif op == "item":
            # item TEXT LINK: a selectable row
            cell[0] += 1
            cell[1] += raw(["byte", "0", "int", args[0]] + ["-1", "byte", "0", "int"] * 3 + ["byte", args[1]])
        elif op == "text":
            # text TEXT: a row of text
            cell[0] += 1
            cell[1] += raw(["byte", "4", "int", args[0], "-1", "byte", "0"])
        elif op == "option":
            # option TEXT LINK CHOICE...: a row that cycles through its choices
            cell[0] += 1
            cell[1] += raw(["byte", "1", "int", args[0]] + ["-1", "byte", "0", "int"] * 4 + ["byte", str(len(args) - 2), "int"]
                           + args[2:] + ["-1", "byte", "0", "int"] * (len(args) - 2) + ["byte", args[1]])
        elif op == "choice":
            # choice STATE KIND LINK...: a screen MenuView draws, then the first link
            kinds[int(args[0])] = int(args[1])
            records[int(args[0])] = [None, raw(["byte", str(len(args) - 2)] + args[2:])]
        elif op == "pair":
            # pair STATE LINKTRUE LINKFALSE
            records[int(args[0])] = [None, raw(["byte"] + args[1:])]
    total = cells + choices + pairs
    head = raw(["byte", str(max(links) + 1), "0", "short"] + [str(links.get(i, -1)) for i in range(max(links) + 1)]
               + ["byte", str(nkinds), str(cells), str(choices), str(pairs)] + [str(kinds.get(i, -1)) for i in range(total)])
    # Unused states share one record: an empty choice, a pair that goes nowhere.
    body = b"\0\xff\xff"
    offsets = []
    start = len(head) + 2 * total + 1
    for i in range(total):
        r = records.get(i)
        if r is None:
            offsets.append(start + (1 if i >= cells + choices else 0))
            continue
        offsets.append(start + len(body))
        body += (bytes([r[0]]) if r[0] is not None else b"") + r[1]
    return head + raw(["short"] + [str(o) for o in offsets] + ["byte", str(first)]) + body


def main(src, out):
    for path in sorted(glob.glob(os.path.join(src, "*.txt"))):
        block = None
        for line in open(path, encoding="utf-8"):
            line = line.rstrip("\n")
            if line.lstrip().startswith("#") or not line.strip():
                continue
            words = line.split()
            if block is not None:
                if words[0] == "end":
                    put(block[0], menu(block[1]))
                    block = None
                else:
                    block[1].append(words)
                continue
            op, ref = words[0], words[1]
            if op == "str":
                text = line.split(None, 2)[2] if len(words) > 2 else ""
                data = text.encode("utf-8")
                f, e = ref.split(":")
                files.setdefault("l0_" + f, {})[int(e)] = struct.pack(">H", len(data)) + data
            elif op == "sprite":
                spec = sprite([w for w in words[1:] if ":" not in w])
                for ref in (w for w in words[1:] if ":" in w):
                    put(ref, sprite_bytes(ref_id(ref), spec))
            elif op == "raw":
                put(ref, raw(words[2:]), True)
            elif op == "midi":
                put(ref, midi([int(n) for n in words[2:]]))
            elif op == "png":
                put(ref, png(int(words[2]), int(words[3]), int(words[4], 16)))
            elif op == "menu":
                block = (ref, [])
    os.makedirs(out, exist_ok=True)
    for name, entries in files.items():
        # String files fill their gaps with empty strings, resource files with empty entries.
        blank = b"\0\0" if name.startswith("l0_") else b""
        count = max(entries) + 1
        data = [entries.get(i, blank) for i in range(count)]
        pos, offsets = 8 + 4 * count, []
        for d in data:
            offsets.append(pos)
            pos += len(d)
        blob = struct.pack(">II", pos, count) + b"".join(struct.pack(">I", o) for o in offsets) + b"".join(data)
        with open(os.path.join(out, name if name.startswith("l0_") else "r" + name), "wb") as f:
            f.write(blob)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
