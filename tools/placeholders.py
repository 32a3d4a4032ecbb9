#!/usr/bin/env python3
# Writes the placeholder images and click sound under src/main/res: one solid shape each, no art.
import math, os, struct, wave, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res")

def png(name, w, h, rgba, round_shape=False):
	rows = b""
	for j in range(h):
		row = b"\0"
		for i in range(w):
			inside = not round_shape or (i + 0.5 - w / 2) ** 2 + (j + 0.5 - h / 2) ** 2 <= (w / 2) ** 2
			row += bytes(rgba if inside else (0, 0, 0, 0))
		rows += row
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	with open(os.path.join(RES, "drawable", name + ".png"), "wb") as f:
		f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
			+ chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

# Bars light blue, bar tiles green, disk grey, disk bubble orange, overlays translucent white.
# Tile sheets: 30 by 2 and 2 by 30 cells of 30 px.
png("bar_horizontal", 284, 36, (144, 202, 249, 255))
png("horizontal_bar_overlay", 284, 36, (255, 255, 255, 60))
png("horizontal_row", 900, 60, (67, 160, 71, 255))
png("bar_vertical", 36, 260, (144, 202, 249, 255))
png("bar_vertical_overlay", 36, 260, (255, 255, 255, 60))
png("vertical_row", 60, 900, (67, 160, 71, 255))
png("disk", 200, 200, (176, 190, 197, 255), True)
png("disk_overlay", 200, 200, (255, 255, 255, 60), True)
png("bubble_disk", 30, 30, (251, 140, 0, 255), True)

# A 40 ms click: a fading 1 kHz tone, 8 kHz mono 16 bit.
with wave.open(os.path.join(RES, "raw", "click_off.wav"), "wb") as w:
	w.setnchannels(1)
	w.setsampwidth(2)
	w.setframerate(8000)
	w.writeframes(b"".join(struct.pack("<h", int(12000 * (1 - n / 320) * math.sin(2 * math.pi * n / 8)))
		for n in range(320)))
