package com.cyridor.common.taximeter.core;

import java.util.EnumMap;

/**
 * Counters of a running taximeter, split by mode, by movement while running and by wait type while
 * waiting. Every map holds a counter for each key from the start.
 */
public class CoreMeterState {

	public enum Mode {
		run,
		wait
	}

	public enum MovementType {
		moving,
		traffic
	}

	public enum WaitType {
		initial,
		free,
		paid
	}

	/**
	 * Distance in millimetres, time in milliseconds, fare in thousandths of the currency unit.
	 */
	public static class Counter {
		public long distance;
		public long time;
		public long fare;

		/**
		 * Timestamps of the first and the latest stamp; 0 until stamped.
		 */
		public long ts_first;
		public long ts_last;

		public void stampTime(long timestamp) {
			if (ts_first == 0) {
				ts_first = timestamp;
			}
			ts_last = timestamp;
		}
	}

	public Mode mode = Mode.run;
	public MovementType movement = MovementType.moving;

	public EnumMap<Mode, Counter> mode_counters = new EnumMap<Mode, Counter>(Mode.class);
	public EnumMap<MovementType, Counter> movement_counters = new EnumMap<MovementType, Counter>(MovementType.class);
	public EnumMap<WaitType, Counter> wait_counters = new EnumMap<WaitType, Counter>(WaitType.class);
	public Counter total_counter = new Counter();

	public CoreMeterState() {
		for (Mode m : Mode.values()) {
			mode_counters.put(m, new Counter());
		}
		for (MovementType m : MovementType.values()) {
			movement_counters.put(m, new Counter());
		}
		for (WaitType w : WaitType.values()) {
			wait_counters.put(w, new Counter());
		}
	}
}
