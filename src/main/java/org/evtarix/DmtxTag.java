package org.evtarix;

import android.graphics.Point;

public class DmtxTag {

	/* The string with the data decoded from the tag */
	public String id;

	/* The position of the tag in the image */
	public Point[] corners;

	public DmtxTag(String id, Point c1, Point c2, Point c3, Point c4) {
		this.id = id;
		// Always four corners, stored in argument order; null points are kept as given.
		this.corners = new Point[4];
		this.corners[0] = c1;
		this.corners[1] = c2;
		this.corners[2] = c3;
		this.corners[3] = c4;
	}
}
