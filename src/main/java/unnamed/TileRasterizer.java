/*
 * Draws traffic-jam polylines, with optional arrow dashes, into 128×128 RGB565 tile images.
 * drawTile copies the tile's current bitmap into a shared static pixel array. drawJams converts
 * each jam's zoom-23 grid coordinates to tile pixels and rasterizes the jam, and Tile.fillBitmap
 * stores the result. needsDraw uses the serial number and zoom that drawTile records in lastHit
 * and pendingSlot to decide whether a tile must be redrawn or have its jam layer cleared. The
 * rasterizing routines share the static pixels, fillColor and protectDark, so setColor must run
 * before them, and they draw into the buffer drawTile has just filled.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ShortBuffer;

public final class TileRasterizer {
	/**
	 * Backing buffer of 16384 shorts, one RGB565 value per pixel of a 128×128 tile; drawTile
	 * allocates it lazily and every instance shares it.
	 */
	private static ShortBuffer pixelBuffer;
	/**
	 * The array behind pixelBuffer, indexed row-major as (y << 7) + x; fillBitmap later reads
	 * these writes through the buffer.
	 */
	private static short[] pixels;
	private final JamSource tileSource;
	/**
	 * When true, every fill and blend skips pixels for which isNearGray holds; setColor sets it
	 * together with fillColor.
	 */
	private static boolean protectDark = false;
	/**
	 * Current RGB565 draw color used by all fill and blend routines.
	 */
	private static short fillColor;
	// RGB565 blend lookup tables for 33 alpha levels
	static final int[][][] blendTables;

	static {
		int i, val;

		// blendTables[i] scales a color by i/32: entry [0] takes the low byte of an RGB565 value,
		// entry [1] the high byte, and the two lookups summed give that color times i in a packed
		// form.
		blendTables = new int[33][][];
		for (i = 0; i <= 32; i++) {
			blendTables[i] = new int[2][];
			blendTables[i][0] = new int[256];
			blendTables[i][1] = new int[256];
			for (val = 0; val < 256; val++) {
				// The packed layout keeps the fields apart: green times i in bits 0–10, blue times
				// i from bit 11, red times i from bit 22. Each fits below the next field because
				// 63·32 < 2048 and 31·32 < 1024. The constant is a quarter of the lowest kept bit
				// of each field, and both high-byte lookups of a blend add it, so the final mask
				// rounds to nearest.
				blendTables[i][1][val] = (((val & 0xf8) * i) << 19) + (((val & 7) * i) << 3) + 0x02004008;
				blendTables[i][0][val] = (((val & 0xe0) * i) >>> 5) + (((val & 0x1f) * i) << 11);
			}
		}
	}

	public TileRasterizer(final JamSource tileSource) {
		this.tileSource = tileSource;
	}

	/**
	 * Returns true when the tile must be redrawn or its jam layer removed. With clear set, a tile
	 * that still has flag 2 (the flag drawTile passes to fillBitmap) but no jam data is reset and
	 * its bitmap released.
	 */
	public static boolean needsDraw(final JamSource tileSource, final Tile tile, final boolean clear) {
		if (!tileSource.isEnabled()) {
			// With the source disabled, the result only reports whether flag 2 is still set;
			// without clear nothing changes.
			final boolean hasJams = (tile.loadedState & 2) == 2;
			if (clear && hasJams) {
				tile.loadedState = 0;
				if (tile.bitmap != null) {
					TileCache.instance.getCache().releaseTile(tile);
				}
				tile.bitmap = null;
				tile.pendingSlot = -1;
				tile.lastHit = -1;
			}
			return hasJams;
		}

		final JamTile jamTile = tileSource.findTile(tile);
		if (jamTile == null) {
			if (clear && (tile.loadedState & 2) == 2) {
				tile.loadedState = 0;
				if (tile.bitmap != null) {
					TileCache.instance.getCache().releaseTile(tile);
				}
				tile.bitmap = null;
				tile.pendingSlot = -1;
				tile.lastHit = -1;
				return true;
			}
			return false;
		}
		// Skips only if lastHit is at least serialNumber and the recorded zoom in pendingSlot is
		// no farther from the tile's zoom than jamTile.zoom. E.g. tile zoom 12, pendingSlot 11 and
		// jamTile.zoom 12 give 1 − 0 > 0, so it redraws.
		if (tile.lastHit >= jamTile.serialNumber && Math.abs(tile.pendingSlot - tile.zoom) - Math.abs(jamTile.zoom - tile.zoom) <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the jams of the tile's matching JamTile over its current image and returns whether any
	 * jam reached the tile. Returns false when the source is disabled or has no data for this
	 * tile.
	 */
	public boolean drawTile(final Tile tile, final boolean protect) {
		if (!tileSource.isEnabled()) {
			return false;
		}

		boolean modified = false;
		try {
			final JamTile jamTile = tileSource.findTile(tile);
			if (jamTile == null) {
				return false;
			}

			Bitmap bitmap = tile.bitmap;
			final byte state = tile.loadedState;
			// With flag 2 or 8 set, the source image is decoded again rather than taken from
			// tile.bitmap; a null image falls back to MapTileLayer.emptyImage below.
			if ((state & 2) == 2 || (state & 8) == 8) {
				bitmap = Tile.decodeBitmap(tile);
			}
			// Allocated once as 128×128 shorts; pixels aliases the buffer's array, so drawing and
			// copying see the same data.
			if (pixels == null || pixelBuffer == null) {
				pixelBuffer = ShortBuffer.allocate(16384);
				pixels = pixelBuffer.array();
			}
			// fillBitmap's copy leaves the position at the end, so each copy starts from 0.
			pixelBuffer.rewind();
			if (bitmap == null) {
				MapTileLayer.emptyImage.copyPixelsToBuffer(pixelBuffer);
			} else {
				bitmap.copyPixelsToBuffer(pixelBuffer);
			}
			// copyPixelsToBuffer advances the position, and fillBitmap expects to start at 0.
			pixelBuffer.rewind();
			modified = drawJams(jamTile, tile, protect);
			// If loadedState changed while the jams were drawn, the pixels are dropped and lastHit
			// stays, so needsDraw asks for this tile again.
			if (state == tile.loadedState) {
				if (modified) {
					if (bitmap == MapTileLayer.noMapImage) {
						bitmap = null;
					}

					Tile.fillBitmap(tile, bitmap, pixelBuffer, (byte) (0x2));
					// The serial number and jam zoom are recorded only if fillBitmap left flag 2
					// set; needsDraw compares against them.
					if ((tile.loadedState & 2) == 2) {
						tile.lastHit = jamTile.serialNumber;
						tile.pendingSlot = jamTile.zoom;
					}
				} else {
					// Nothing reached the tile, but the data is still marked as handled, so
					// needsDraw stops asking until a newer serial or a closer zoom arrives.
					tile.lastHit = jamTile.serialNumber;
					tile.pendingSlot = jamTile.zoom;
				}
			}
		} catch (final Throwable t) {
		}

		// Any failure inside the try is swallowed. If it happens before drawJams returns,
		// lastHit is left unchanged, so needsDraw keeps asking for this tile.
		return modified;
	}

	/**
	 * Rasterizes every jam into pixels. Returns true if at least one jam's padded bounding box
	 * passed isTileBoundsValid, even if no segment then produced a pixel.
	 */
	private boolean drawJams(final JamTile jamTile, final Tile tile, final boolean protect) {
		boolean modified = false;
		// Tile pixel = (world − tile origin) >> zoomDiff. E.g. zoom 16 gives zoomDiff 7 and origin
		// tileX << 14, so a jam 640 units right of the origin lands at pixel 5.
		final int zoomDiff = 23 - tile.zoom;
		final int leftX = tile.tileX << (zoomDiff + 7);
		final int topY = tile.tileY << (zoomDiff + 7);
		final StyleParser stylesParser = tileSource.getStyles();

		for (int i = 0, n = jamTile.jamCount; i < n; i++) {
			final GeoPointBuffer jam = jamTile.jams[i];

			// The styles array is indexed by zoomDiff; a null array or a null entry means the jam
			// is not drawn at this zoom.
			final JamStyle[] jamStyles = stylesParser.findStyles(jam.type, zoomDiff, jam.avgSpeed);
			if (jamStyles == null) {
				continue;
			}
			final JamStyle jamStyle = jamStyles[zoomDiff];
			if (jamStyle == null) {
				continue;
			}

			// The box is padded by halfWidth on each side, so a line lying just outside the tile
			// still counts when its width reaches in.
			if (MapUtils.isTileBoundsValid(((jam.minX - leftX) >> zoomDiff) - (jamStyle.halfWidth), ((jam.minY - topY) >> zoomDiff) - (jamStyle.halfWidth),
					((jam.maxX - jam.minX) >> zoomDiff) + (jamStyle.halfWidth * 2), ((jam.maxY - jam.minY) >> zoomDiff) + (jamStyle.halfWidth * 2))) {
				modified = true;
			} else {
				continue;
			}
			{
				/* draw the jam line */
				final float width = jamStyle.lineWidth - jamStyle.widthModifier * (jam.streetCategory - 1);
				// The line narrows as jam.streetCategory grows. For example, lineWidth 6,
				// widthModifier 1 and category 3 give width 4.
				final int roundedWidth = MapUtils.roundToInt(width);
				// leftDelta is half the rounded width and rightDelta twice that, padding each
				// segment's box by the line width before the bounds check.
				final int leftDelta = roundedWidth >> 1;
				final int rightDelta = leftDelta << 1;

				final float w2 = width * 0.5f;
				int x1, y1, x2, y2;

				final int[] coords = jam.coords;
				final int coordCount = jam.size;
				{
					// The body uses lineColor and the arrows below switch to color, so each part
					// sets its own color first.
					setColor(jamStyle.lineColor, protect);

					int i1 = 0, i2 = 1;
					int ptX = ((coords[i1] - leftX) >> zoomDiff);
					int ptY = ((coords[i2] - topY) >> zoomDiff);

					// Walks coords as x,y pairs; ptX/ptY hold the previous point, and zero-length
					// segments are skipped without moving it.
					for (i1 = 2, i2 = 3; i1 < coordCount; i1 += 2, i2 += 2) {
						x1 = ptX;
						y1 = ptY;

						x2 = ((coords[i1] - leftX) >> zoomDiff);
						y2 = ((coords[i2] - topY) >> zoomDiff);
						if (x1 == x2 && y1 == y2) {
							continue;
						}

						final int w = MapUtils.absInt(x2 - x1);
						final int h = MapUtils.absInt(y2 - y1);
						final int x = Math.min(x1, x2);
						final int y = Math.min(y1, y2);

						if (MapUtils.isTileBoundsValid(x - leftDelta, y - leftDelta, w + rightDelta, h + rightDelta)) {
							// Round caps of radius width/2 at both ends hide the joins between
							// consecutive segments.
							fillCircleSpan(x1, y1, w2);
							drawThickLine(x1, y1, x2, y2, width);
							fillCircleSpan(x2, y2, w2);
						}

						ptX = x2;
						ptY = y2;
					}
				}

				// Arrow dashes run along the whole polyline; lastDash carries from segment to
				// segment the distance between a segment's end and the start of the next dash.
				if (jamStyle.arrows) {
					final int roundedArrowWidth = MapUtils.roundToInt(jamStyle.thickness);
					final int leftDelta2 = roundedArrowWidth >> 1;
					final int rightDelta2 = leftDelta2 << 1;

					final int[] coords2 = jam.coords;
					final int coordCount2 = jam.size;
					setColor(jamStyle.color, protect);

					int i1 = 0, i2 = 1;
					int ptX = ((coords2[i1] - leftX) >> zoomDiff);
					int ptY = ((coords2[i2] - topY) >> zoomDiff);

					float lastDash = 0;
					for (i1 = 2, i2 = 3; i1 < coordCount2; i1 += 2, i2 += 2) {
						x1 = ptX;
						y1 = ptY;

						x2 = ((coords2[i1] - leftX) >> zoomDiff);
						y2 = ((coords2[i2] - topY) >> zoomDiff);
						if (x1 == x2 && y1 == y2) {
							continue;
						}

						final int w = MapUtils.absInt(x2 - x1);
						final int h = MapUtils.absInt(y2 - y1);
						final int x = Math.min(x1, x2);
						final int y = Math.min(y1, y2);

						if (MapUtils.isTileBoundsValid(x - leftDelta2, y - leftDelta2, w + rightDelta2, h + rightDelta2)) {
							// draw arrow
							float len;

							float dx = x2 - x1;
							float dy = y2 - y1;
							if (dx != 0 || dy != 0) {
								float startX, startY;
								int count;
								len = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
								dx = dx / len;
								dy = dy / len;

								startX = x1;
								startY = y1;
								final float period = jamStyle.space + jamStyle.dash;
								float arrowDash = lastDash;

								final float hArrow = jamStyle.arrowHeight;
								final float wArrow = jamStyle.arrowLength;
								final float arrowThickness = jamStyle.thickness;

								// (wingX, wingY) is perpendicular to the unit direction with
								// length arrowHeight. Each head is two strokes from the tip, back
								// arrowLength along the line and out to either side.
								final float wingX = (-hArrow) * dy;
								final float wingY = (hArrow) * dx;

								// lastDash above space means the previous segment ended inside a
								// dash with lastDash − space still to go. It is finished here with
								// its head, or fills the whole segment if the segment is shorter.
								if (arrowDash > jamStyle.space) {
									if (len >= arrowDash - jamStyle.space) {
										final float tipX = startX + dx * (arrowDash - jamStyle.space);
										final float tipY = startY + dy * (arrowDash - jamStyle.space);
										final float baseX = (tipX - dx * (wArrow));
										final float baseY = (tipY - dy * (wArrow));
										drawThickLine(startX, startY, tipX, tipY, arrowThickness);
										drawThickLine(tipX, tipY, baseX + wingX, baseY + wingY, arrowThickness);
										drawThickLine(tipX, tipY, baseX - wingX, baseY - wingY, arrowThickness);
									} else {
										drawThickLine(startX, startY, (x2), (y2), arrowThickness);
									}
								}
								if (len <= arrowDash) {
									lastDash = arrowDash - len;
								} else {
									len -= arrowDash;
									startX += arrowDash * dx;
									startY += arrowDash * dy;
									// Example with space 10 and dash 20 (period 30), lastDash 0,
									// length 75: count is 2 and the remainder 15, so arrows cover
									// 0–20 and 30–50. A partial dash runs 60–75 and lastDash
									// becomes 15, so the next segment first finishes 5 pixels of
									// that dash.
									count = (int) (len / period); // Number of dashes
									len -= (count * period);
									// Both branches leave lastDash as period − remainder. A
									// remainder of at least dash fits one more full arrow; a
									// shorter one is drawn below as a partial dash without a head.
									if (len < jamStyle.dash) {
										lastDash = period - len;
									} else {
										lastDash = period - len;
										count++;
									}
									float currStep = 0;
									for (int m = 0; m < count; m++) {
										float tipX = startX + dx * (currStep + jamStyle.dash);
										float tipY = startY + dy * (currStep + jamStyle.dash);
										final float baseX = (tipX - dx * (wArrow));
										final float baseY = (tipY - dy * (wArrow));
										drawThickLine((tipX), (tipY), baseX + wingX, baseY + wingY, arrowThickness);
										drawThickLine((tipX), (tipY), baseX - wingX, baseY - wingY, arrowThickness);
										drawThickLine(startX + currStep * dx, startY + currStep * dy, (tipX), (tipY), arrowThickness);
										currStep += period;
									}
									if (len < jamStyle.dash) {
										float dashStartX = startX + dx * (period * count);
										float dashStartY = startY + dy * (period * count);
										drawThickLine(dashStartX, dashStartY, (x2), (y2), arrowThickness);
									}
								}
							}
						}
						ptX = x2;
						ptY = y2;
					}
				}

				// Yields after each drawn jam, giving other threads a chance to run during long
				// tiles.
				Thread.yield();
			}
		}
		return modified;
	}

	/**
	 * Fills a disc by horizontal spans, mirroring each row offset y above and below the center.
	 * The half-width is x0 = radius·sqrt(1 − y²/r²); e.g. radius 4 and y 2 give about 3.46,
	 * truncated to 3.
	 */
	private static void fillCircleSpan(final int xCenter, final int yCenter, final float radius) {
		int y, x0, yBegin;
		float sqrt;

		if (yCenter - radius >= 128 || yCenter + radius < 0) {
			return;
		}

		yBegin = 0;
		// The start row is advanced so that the mirrored rows reach inside 0–127: a center at −3
		// starts at y 3, and one at 130 also starts at y 3.
		if (yCenter < 0) {
			yBegin = -yCenter;
		} else if (yCenter >= 128) {
			yBegin = yCenter - 128 + 1;
		}

		for (y = yBegin; y <= radius; y++) {
			sqrt = 1 - (y * y) / (radius * radius);
			sqrt = fastSqrt(sqrt);
			x0 = (int) (radius * sqrt);

			fillRowSpan(xCenter - x0, xCenter + x0, yCenter + y);
			if (y != 0) {
				fillRowSpan(xCenter - x0, xCenter + x0, yCenter - y);
			}
		}
	}

	/**
	 * Fills columns from startX up to but not including endX on row y, clipped to the tile, so a
	 * span from xCenter−x0 to xCenter+x0 covers 2·x0 pixels.
	 */
	private static void fillRowSpan(int startX, int endX, int y) {
		if (y < 0 || y >= 128) {
			return;
		}
		// ind may start outside the row for clipped spans; it is used only once x lies in 0–127.
		int ind = (y << 7) + startX;
		for (int x = startX; x < endX; x++, ind++) {
			if (x >= 0 && x < 128) {
				if (!protectDark || !isNearGray(pixels[ind])) {
					pixels[ind] = fillColor;
				}
			}
		}
	}

	/**
	 * Draws an antialiased line by scanning along its longer axis and filling the span across it
	 * in each column or row. Widths of 2.01 and more go to drawThickLineImpl, which also cuts the
	 * ends square.
	 */
	private static void drawThickLine(final float startX, final float startY, final float endX, final float endY, final float lineW) {
		if (!(lineW < 2.01f)) {
			drawThickLineImpl(startX, startY, endX, endY, lineW);
			return;
		}

		final float minX = MapUtils.minFloat(startX, endX);
		final float maxX = MapUtils.maxFloat(startX, endX);
		final float minY = MapUtils.minFloat(startY, endY);
		final float maxY = MapUtils.maxFloat(startY, endY);

		// Avoid division by zero for axis-aligned lines
		float a = startX - endX;
		float b = startY - endY;

		if (a == 0) {
			a = 0.001f;
		}

		if (b == 0) {
			b = 0.001f;
		}

		// Compute width boundaries
		final float w = lineW * 0.5f;
		float slopeSq = 0;
		float padY, padX;
		if (a == 0) {
			padY = 0;
			padX = w;
		} else if (b == 0) {
			padY = w;
			padX = 0;
		} else {
			// padY = w·cosθ and padX = w·|sinθ| for tg = tanθ: the half-width projected on each
			// axis, which widens the scanned range.
			final float tg = b / a;
			slopeSq = tg * tg;
			padY = w / fastSqrt(slopeSq + 1);
			padX = w / fastSqrt((slopeSq + 1) / slopeSq);
		}

		if (maxX - minX > maxY - minY) {
			final float dw;
			if (a != 0) {
				// The vertical half-thickness is w·sqrt(1 + tg²), and (tg² + 2)/2 is its
				// first-order expansion, close for the shallow slopes of this branch: tg 0.5 gives
				// 1.125 against 1.118.
				dw = w * (slopeSq + 2) * 0.5f;
			} else {
				dw = w;
			}

			final int startPX = ceilToInt(minX - padX);
			final int endPX = floorToInt(maxX + padX);
			final float tg = b / a;
			// y is the line's center at column startPX, taken from the line through the end point
			// and stepped by tg per column.
			float y = tg * startPX + (endY - tg * endX);

			for (int px = startPX; px <= endPX; px++) {
				// Adding 0.5 maps centers to pixel edges; the first touched row gets coverage 1 −
				// fraction(top). E.g. top 3.25 and bottom 6.6 blend row 3 at 191 and row 6 at 153,
				// and fill rows 4 and 5.
				final float top = y - dw + 0.5f;
				final float bottom = y + dw + 0.5f;
				int leftY = (int) top;
				// The int cast truncates toward zero, so a negative non-integer is moved down one
				// to act as floor.
				if (top < 0 && top != leftY) {
					leftY--;
				}
				int rightY = (int) bottom;
				if (bottom < 0 && bottom != leftY) {
					rightY--;
				}

				if (leftY > rightY) {
					continue;
				}

				// blendPixel clips only y, so x is checked here.
				if (px >= 0 && px < 128) {
					// Antialiasing
					final int leftAlpha = (int) ((1.0f - (top - leftY)) * 255.0f);
					final int rightAlpha = (int) ((bottom - rightY) * 255.0f);

					if (leftY != rightY) {
						for (int py = leftY + 1; py < rightY; py++) {
							if (py >= 0 && py < 128) {
								if (!protectDark || !isNearGray(pixels[px + (py << 7)])) {
									pixels[px + (py << 7)] = fillColor;
								}
							}
						}
						blendPixel(px, leftY, leftAlpha);
						blendPixel(px, rightY, rightAlpha);
					} else {
						// When both edges fall in one pixel, the two coverages are multiplied,
						// with >> 8 dividing by 256.
						blendPixel(px, leftY, leftAlpha * rightAlpha >> 8);
					}
				}
				y += tg;
			}
			return;
		}

		float dw;
		if (a != 0) {
			// Same approximation with the axes swapped: with tg = b/a, (tg² + 1)/tg² + 1 equals
			// (a/b)² + 2.
			dw = w * ((slopeSq + 1) / slopeSq + 1) * 0.5f;
			if (dw < 0) {
				dw = -dw;
			}
		} else {
			dw = w;
		}

		final int startPY = ceilToInt(minY - padY);
		final int endPY = floorToInt(maxY + padY);
		final float tg = a / b;
		float x = tg * startPY + (endX - tg * endY);

		for (int py = startPY; py <= endPY; py++) {
			final float left = x - dw + 0.5f;
			final float right = x + dw + 0.5f;
			int leftX = (int) left;
			if (left < 0 && left != leftX) {
				leftX--;
			}
			int rightX = (int) right;
			if (right < 0 && right != leftX) {
				rightX--;
			}

			if (leftX > rightX) {
				continue;
			}

			if (py >= 0 && py < 128) {
				// Antialiasing
				final int leftAlpha = (int) ((1.0f - (left - leftX)) * 255.0f);
				final int rightAlpha = (int) ((right - rightX) * 255.0f);

				if (leftX != rightX) {
					final int ind = (py << 7);
					for (int px = leftX + 1; px < rightX; px++) {
						if (px >= 0 && px < 128) {
							if (!protectDark || !isNearGray(pixels[ind + px])) {
								pixels[ind + px] = fillColor;
							}
						}
					}
					// blendPixelSwapped clips only x; py is already known to lie inside the tile.
					blendPixelSwapped(leftX, py, leftAlpha);
					blendPixelSwapped(rightX, py, rightAlpha);
				} else {
					blendPixelSwapped(rightX, py, leftAlpha * rightAlpha >> 8);
				}
			}
			x += tg;
		}
	}

	/**
	 * Draws a wide line as a band with its ends cut perpendicular to its direction. Each column or
	 * row spans ±dw around the center, and near each end one edge of the span is replaced by the
	 * cap line through that end's two corners.
	 */
	private static void drawThickLineImpl(final float startX, final float startY, final float endX, final float endY, final float lineW) {
		final float minX = Math.min(startX, endX);
		final float maxX = Math.max(startX, endX);
		final float minY = Math.min(startY, endY);
		final float maxY = Math.max(startY, endY);

		// Avoid division by zero for axis-aligned lines
		float a = startX - endX;
		float b = startY - endY;

		if (a == 0) {
			a = 0.001f;
		}

		if (b == 0) {
			b = 0.001f;
		}

		// Compute width boundaries
		final float w = lineW * 0.5f;
		// (wdx, wdy) is the perpendicular half-width offset as absolute values; for a 3-4-5
		// direction and width 10, wdx = 4 and wdy = 3.
		final float wx = (float) Math.sqrt(a * a + b * b);
		final float scale = w / wx;
		float wdx = b * scale;
		float wdy = a * scale;

		wdx = wdx >= 0 ? wdx : -wdx;
		wdy = wdy >= 0 ? wdy : -wdy;

		// Slopes and offsets of the two end caps
		float startSlope = 0;
		float startOffset = 0;
		float endSlope = 0;
		float endOffset = 0;

		float ax1, ay1, ax2, ay2, bx1, by1, bx2, by2;
		// minAtSameEnd is true when one endpoint holds both the minimum x and the minimum y; it
		// decides whether the caps cut the top or the bottom edge.
		boolean minAtSameEnd;

		if (maxX - minX > maxY - minY) {
			// dw = w·length/|a| is the exact vertical half-thickness w·sqrt(1 + tg²).
			float dw = w * wx / a;
			if (dw < 0) {
				dw = -dw;
			}

			// Columns are clamped to 0–128; column 128 is dropped by the check inside the loop.
			final int startPX = Math.max(0, ceilToInt(minX - wdx));
			final int endPX = Math.min(128, floorToInt(maxX + wdx));
			final float tg = b / a;
			final float offset = endY - tg * endX;

			if (startX == minX) {
				if (startY == minY) {
					ax1 = startX - wdx;
					ay1 = startY + wdy;
					ax2 = startX + wdx;
					ay2 = startY - wdy;

					bx1 = endX - wdx;
					by1 = endY + wdy;
					bx2 = endX + wdx;
					by2 = endY - wdy;
					minAtSameEnd = true;
				} else {
					ax1 = startX - wdx;
					ay1 = startY - wdy;
					ax2 = startX + wdx;
					ay2 = startY + wdy;

					bx1 = endX - wdx;
					by1 = endY - wdy;
					bx2 = endX + wdx;
					by2 = endY + wdy;
					minAtSameEnd = false;
				}
			} else if (endY == minY) {
				ax1 = endX - wdx;
				ay1 = endY + wdy;
				ax2 = endX + wdx;
				ay2 = endY - wdy;

				bx1 = startX - wdx;
				by1 = startY + wdy;
				bx2 = startX + wdx;
				by2 = startY - wdy;
				minAtSameEnd = true;
			} else {
				ax1 = endX - wdx;
				ay1 = endY - wdy;
				ax2 = endX + wdx;
				ay2 = endY + wdy;

				bx1 = startX - wdx;
				by1 = startY - wdy;
				bx2 = startX + wdx;
				by2 = startY + wdy;
				minAtSameEnd = false;
			}

			// Columns left of capStart or right of capEnd lie within wdx of an end and get a
			// cap-clipped edge.
			final int capStart = floorToInt(minX + wdx);
			final int capEnd = ceilToInt(maxX - wdx);

			// Each cap is the line through its end's two corners, written as y = slope·x + offset.
			final float startCapW = ax2 - ax1;
			if (startCapW != 0) {
				startSlope = (ay2 - ay1) / startCapW;
				startOffset = ay2 - startSlope * ax2;
			}
			final float endCapW = bx2 - bx1;
			if (endCapW != 0) {
				endSlope = (by2 - by1) / endCapW;
				endOffset = by2 - endSlope * bx2;
			}

			float y = tg * startPX + offset;
			for (int px = startPX; px <= endPX; px++) {
				if (px < 0 || px >= 128) {
					continue;
				}

				float top = y - dw;
				float bottom = y + dw;
				if (px < capStart) {
					if (minAtSameEnd) {
						top = startSlope * px + startOffset;
					} else {
						bottom = startSlope * px + startOffset;
					}
				}
				if (px > capEnd) {
					if (minAtSameEnd) {
						bottom = endSlope * px + endOffset;
					} else {
						top = endSlope * px + endOffset;
					}
				}

				final float topEdge = top + 0.5f;
				final float bottomEdge = bottom + 0.5f;
				int leftY = (int) topEdge;
				if (topEdge < 0 && topEdge != leftY) {
					leftY--;
				}
				int rightY = (int) bottomEdge;
				if (bottomEdge < 0 && bottomEdge != leftY) {
					rightY--;
				}

				if (leftY > rightY) {
					continue;
				}

				// Antialiasing
				final int leftAlpha = (int) ((1.0f - (topEdge - leftY)) * 255.0f);
				final int rightAlpha = (int) ((bottomEdge - rightY) * 255.0f);

				if (leftY != rightY) {
					// When the whole inner span lies inside the tile, the per-pixel row check is
					// skipped.
					if (leftY >= 0 && rightY < 128) {
						for (int py = leftY + 1; py < rightY; py++) {
							if (!protectDark || !isNearGray(pixels[px + (py << 7)])) {
								pixels[px + (py << 7)] = fillColor;
							}
						}
					} else {
						for (int py = leftY + 1; py < rightY; py++) {
							if (py >= 0 && py < 128) {
								if (!protectDark || !isNearGray(pixels[px + (py << 7)])) {
									pixels[px + (py << 7)] = fillColor;
								}
							}
						}
					}
					blendPixel(px, leftY, leftAlpha);
					blendPixel(px, rightY, rightAlpha);
				} else {
					blendPixel(px, leftY, leftAlpha * rightAlpha >> 8);
				}
				y += tg;
			}
			return;
		}

		// Rows mirror the column case: dw is the horizontal half-thickness and x is the center at
		// each row.
		float dw = w * wx / b;
		if (dw < 0) {
			dw = -dw;
		}

		final int startPY = Math.max(0, ceilToInt(minY - wdy));
		final int endPY = Math.min(128, floorToInt(maxY + wdy));
		final float tg = a / b;
		final float offset = endX - tg * endY;

		if (startX == minX) {
			if (startY == minY) {
				ax1 = startX + wdx;
				ay1 = startY - wdy;
				ax2 = startX - wdx;
				ay2 = startY + wdy;

				bx1 = endX + wdx;
				by1 = endY - wdy;
				bx2 = endX - wdx;
				by2 = endY + wdy;
				minAtSameEnd = true;
			} else {
				ax1 = endX - wdx;
				ay1 = endY - wdy;
				ax2 = endX + wdx;
				ay2 = endY + wdy;

				bx1 = startX - wdx;
				by1 = startY - wdy;
				bx2 = startX + wdx;
				by2 = startY + wdy;
				minAtSameEnd = false;
			}
		} else if (endY == minY) {
			ax1 = endX + wdx;
			ay1 = endY - wdy;
			ax2 = endX - wdx;
			ay2 = endY + wdy;

			bx1 = startX + wdx;
			by1 = startY - wdy;
			bx2 = startX - wdx;
			by2 = startY + wdy;
			minAtSameEnd = true;
		} else {
			ax1 = startX - wdx;
			ay1 = startY - wdy;
			ax2 = startX + wdx;
			ay2 = startY + wdy;

			bx1 = endX - wdx;
			by1 = endY - wdy;
			bx2 = endX + wdx;
			by2 = endY + wdy;
			minAtSameEnd = false;
		}

		final int capEnd = floorToInt(maxY - wdy);
		final int capStart = ceilToInt(minY + wdy);

		final float startCapH = ay2 - ay1;
		if (startCapH != 0) {
			startSlope = (ax2 - ax1) / startCapH;
			startOffset = ax2 - startSlope * ay2;
		}
		final float endCapH = by2 - by1;
		if (endCapH != 0) {
			endSlope = (bx2 - bx1) / endCapH;
			endOffset = bx2 - endSlope * by2;
		}

		float x = tg * startPY + offset;
		for (int py = startPY; py <= endPY; py++) {
			float left = x - dw;
			float right = x + dw;
			// Rows whose right edge lies left of the tile are skipped, still stepping x so later
			// rows stay on the line.
			if (right < 0) {
				x += tg;
				continue;
			}

			// Rows within wdy of an end take their left or right edge from that end's cap line.
			if (py < capStart) {
				if (minAtSameEnd) {
					left = startSlope * py + startOffset;
				} else {
					right = startSlope * py + startOffset;
				}
			}
			if (py > capEnd) {
				if (minAtSameEnd) {
					right = endSlope * py + endOffset;
				} else {
					left = endSlope * py + endOffset;
				}
			}

			final float leftEdge = left + 0.5f;
			final float rightEdge = right + 0.5f;
			int leftX = (int) leftEdge;
			if (leftEdge < 0 && leftEdge != leftX) {
				leftX--;
			}
			int rightX = (int) rightEdge;
			if (rightEdge < 0 && rightEdge != leftX) {
				rightX--;
			}

			if (leftX > rightX) {
				x += tg;
				continue;
			}

			if (py >= 0 && py < 128) {
				// Antialiasing
				final int leftAlpha = (int) ((1.0f - (leftEdge - leftX)) * 255.0f);
				final int rightAlpha = (int) ((rightEdge - rightX) * 255.0f);

				if (leftX != rightX) {
					final int ind = (py << 7);
					for (int px = leftX + 1; px < rightX; px++) {
						if (px >= 0 && px < 128) {
							if (!protectDark || !isNearGray(pixels[ind + px])) {
								pixels[ind + px] = fillColor;
							}
						}
					}
					blendPixelSwapped(leftX, py, leftAlpha);
					blendPixelSwapped(rightX, py, rightAlpha);
				} else {
					blendPixelSwapped(rightX, py, leftAlpha * rightAlpha >> 8);
				}
			}
			x += tg;
		}
	}

	/**
	 * Converts 0xRRGGBB (upper byte ignored) to RGB565 by keeping the top 5, 6 and 5 bits:
	 * 0xFF8000 gives red 31, green 32, blue 0, so 0xFC00. Also sets protectDark for all following
	 * draws.
	 */
	public static void setColor(final int col, final boolean protect) {
		int colorRGB = 0xFFFFFF & col;
		int red = (colorRGB >> 19) & 0x1F;
		int green = (colorRGB >> 10) & 0x3F;
		int blue = (colorRGB >> 3) & 0x1F;
		fillColor = (short) ((red << 11) | (green << 5) | (blue));
		protectDark = protect;
	}

	/**
	 * Mixes fillColor into pixel (x, y) in 32 steps: the fill gets level alpha >>> 3 and the
	 * background 32 minus that, e.g. alpha 128 gives 16 and 16, an even mix. Clips y only; callers
	 * bound x.
	 */
	private static void blendPixel(final int x, final int y, final int alpha) {
		if (y < 0 || y >= 128) {
			return;
		}
		final int ind = x + (y << 7);
		final int backLevel = 32 - (alpha >>> 3);
		final short filler = fillColor;
		final short backColor = pixels[ind];

		if (protectDark && isNearGray(backColor)) {
			return;
		}

		final int[][] fillerRow = TileRasterizer.blendTables[(alpha >>> 3)];
		final int[][] backRow = TileRasterizer.blendTables[backLevel];
		// The four lookups sum to fill·level + back·(32 − level) in packed form. The mask keeps
		// each field divided by 32, and the next line folds red and blue down from the high half
		// onto green.
		final int merged = (fillerRow[0][filler & 255] + backRow[0][backColor & 255] + fillerRow[1][(filler >>> 8) & 255] + backRow[1][(backColor >>> 8) & 255]) & 0xF81F07E0;
		pixels[ind] = (short) ((merged & 0xFFFF) + (merged >>> 16));
	}

	/**
	 * Same blend as blendPixel, but clipping x instead of y, for row-wise scans whose y the caller
	 * has checked.
	 */
	private static void blendPixelSwapped(final int x, final int y, final int alpha) {
		if (x < 0 || x >= 128) {
			return;
		}

		final int ind = x + (y << 7);
		final int backLevel = 32 - (alpha >>> 3);
		final short filler = fillColor;
		final short backColor = pixels[ind];

		if (protectDark && isNearGray(backColor)) {
			return;
		}

		final int[][] fillerRow = TileRasterizer.blendTables[(alpha >>> 3)];
		final int[][] backRow = TileRasterizer.blendTables[backLevel];
		final int merged = (fillerRow[0][filler & 255] + backRow[0][backColor & 255] + fillerRow[1][(filler >>> 8) & 255] + backRow[1][(backColor >>> 8) & 255]) & 0xF81F07E0;

		pixels[ind] = (short) ((merged & 0xFFFF) + (merged >>> 16));
	}

	/**
	 * Approximates the square root with two Newton steps from (1 + x)/2, accurate for x near 1;
	 * e.g. 0.25 gives 0.625, then 0.5125, then about 0.50015.
	 */
	private static float fastSqrt(final float x) {
		float y = (1 + x) / 2;

		y = (y + x / y) / 2;
		y = (y + x / y) / 2;

		return y;
	}

	/**
	 * Floor for floats within int range: −1.5 truncates to −1 and becomes −2, while 2.7 stays 2.
	 */
	public static int floorToInt(final float f) {
		return ((int) f) - ((f < 0) && (f != (int) f) ? 1 : 0);
	}

	/**
	 * Ceiling for floats within int range: 1.2 becomes 2, while −1.5 truncates to −1 and stays
	 * there.
	 */
	public static int ceilToInt(final float f) {
		return ((int) f) + ((f > 0) && (f != (int) f) ? 1 : 0);
	}

	/**
	 * Scales each RGB565 channel to the 0–255 range (red and blue by 8, green by 4). Returns true
	 * only if no channel exceeds 195 and each pair differs by at most 8: 0x8410 gives 128, 128,
	 * 128 and is near gray, while white is not.
	 */
	private static final boolean isNearGray(final short backColor) {
		final int r = (backColor & 0xF800) >>> 8;
		if (r > 195) {
			return false;
		}

		final int g = (backColor & 0x07E0) >>> 3;
		if (g > 195) {
			return false;
		}

		final int b = (backColor & 0x001F) << 3;
		if (b > 195) {
			return false;
		}

		if (Math.abs(r - g) > 8) {
			return false;
		}

		if (Math.abs(g - b) > 8) {
			return false;
		}

		if (Math.abs(b - r) > 8) {
			return false;
		}

		return true;
	}

}
