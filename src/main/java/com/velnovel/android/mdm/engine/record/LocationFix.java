package com.velnovel.android.mdm.engine.record;

/**
 * Data class of location information.
 */
public final class LocationFix {

	private final double latitude;
	private final double longitude;
	private final int accuracy;
	private final float bearing;
	private final double altitude;
	private final String provider;
	private final long timestamp;
	private final float speed;

	private LocationFix(Builder builder) {
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.accuracy = builder.accuracy;
		this.bearing = builder.bearing;
		this.altitude = builder.altitude;
		this.provider = builder.provider;
		this.timestamp = builder.timestamp;
		this.speed = builder.speed;
	}

	/** Returns the latitude in degrees */
	public final double getLatitude() {
		return latitude;
	}
	
	/** Returns the latitude in microdegrees */
	public final int getLatitudeE6() {
		// The cast truncates toward zero, so 45.1234567 degrees becomes 45123456 microdegrees.
		return (int) (latitude * 1e6);
	}

	/** Returns the longitude in degrees */
	public final double getLongitude() {
		return longitude;
	}
	
	/** Returns the longitude in microdegrees */
	public final int getLongitudeE6() {
		return (int) (longitude * 1e6);
	}
	
	/** Returns the accuracy */
	public final int getAccuracy() {
		return accuracy;
	}
	
	@Override
	public final String toString() {
		// Only the position and bearing are printed; accuracy, altitude, provider, timestamp and
		// speed are left out.
		return String.format("(%f, %f, %f)", latitude, longitude, bearing);
	}

	/**
	 * Builder pattern for creating {@link LocationFix}.
	 */
	public static final class Builder {
		/**
		 * These three fields are fixed by the constructors; bearing, provider and timestamp are
		 * optional, and altitude and speed keep their defaults because no setter exists.
		 */
		private final double latitude;
		private final double longitude;
		private final int accuracy;
		private float bearing;
		private double altitude = 0;
		private String provider = "";
		private long timestamp = 0;
		private float speed = 0;

		/**
		 * Required parameters are passed in the constructor.
		 */
		public Builder(double latitude, double longitude, int accuracy) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.accuracy = accuracy;
		}
		
		/**
		 * Required parameters are passed in the constructor.
		 *
		 * @param latitudeE6 in microdegrees
		 * @param longitudeE6 in microdegrees
		 * @param accuracy the accuracy
		 */
		public Builder(int latitudeE6, int longitudeE6, int accuracy) {
			// The division is done in float, so precision drops to roughly seven significant
			// digits. For example, 45123456 comes back close to, but not exactly, 45.123456.
			this.latitude = (float)latitudeE6 / 1e6f;
			this.longitude = (float)longitudeE6 / 1e6f;
			this.accuracy = accuracy;
		}

		/**
		 * Optional parameters with reasonable defaults.
		 */
		public final Builder setBearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public final Builder setProvider(String provider) {
			this.provider = provider;
			return this;
		}

		public final Builder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * The fix reads the builder's current values, so setters called after build() do not
		 * change the result.
		 */
		public final LocationFix build() {
			return new LocationFix(this);
		}
	}

}
