package com.velnovel.android.mdm;

/**
 * Resource ID references.
 */
public final class ResourceIds
{
	/**
	 * IDs that don't fall into any particular category.
	 */
	public static final class MiscIds
	{
		/**
		 * Resource ID used by the application.
		 */
		public static final int fallbackTextColor = 0x7f070046;
	}

	/**
	 * Styleable attribute arrays.
	 */
	@SuppressWarnings("unused")
	public static final class Styleable
	{
        /**
         * Each array lists attribute IDs in the order their values are read; an index into the
         * array picks one attribute, so reordering or inserting entries shifts every index after
         * it.
         */
        public static final int[] colorAttrs = {0x7f010000, 0x7f010001, 0x7f010002};
        public static final int[] sizeAttrs = {0x7f0100fc, 0x7f0100fd, 0x7f0100fe};
        /**
         * Arrays may share the same attribute ID, so changing a value here does not change the
         * matching entry in sizeAttrs or tintAttrs.
         */
        public static final int[] iconAttrs = {0x7f0100fc};
        public static final int[] tintAttrs = {0x7f0100fc};
        public static final int[] menuAttrs = {0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010};
        public static final int[] dividerAttrs = {0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c};
        public static final int[] barAttrs = {0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010086, 0x7f010087, 0x7f010088, 0x7f010089, 0x7f01008a, 0x7f01008b, 0x7f01008c, 0x7f01008d, 0x7f01008e, 0x7f01008f, 0x7f010090, 0x7f010091, 0x7f010092};
        /**
         * Entries starting 0x0101 are platform attribute IDs, while 0x7f01 entries are the
         * application's own attributes.
         */
        public static final int[] shadowAttrs = {0x0101013f};
        /**
         * These five IDs repeat the first five entries of barAttrs, so the two lists only stay
         * matched while both are edited together.
         */
        public static final int[] fabAttrs = {0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041};
        public static final int[] listAttrs = {0x010100d4, 0x7f01009b, 0x7f01009c};
        public static final int[] viewAttrs = {0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0};
        /**
         * Platform attributes sit in ascending ID order here, and that order must stay matched
         * with any index that reads this array.
         */
        public static final int[] textAttrs = {0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1, 0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x010102d9, 0x010102fb, 0x010102fc, 0x01010389};
        public static final int[] progressAttrs = {0x7f010093, 0x7f010094, 0x7f010095, 0x7f010096, 0x7f010097, 0x7f010098, 0x7f010099, 0x7f01009a};
        public static final int[] spinnerAttrs = {0x0101011f, 0x01010220, 0x01010264, 0x7f01009d, 0x7f01009e};
        public static final int[] frameAttrs = {0x010100af, 0x01010175, 0x01010176, 0x0101017b, 0x01010262, 0x010102ac, 0x010102ad, 0x0101043a};
        /**
         * This is the longest list, 67 consecutive IDs from 0x7f010043 to 0x7f010085, so a gap or
         * a duplicate shifts every later index.
         */
        public static final int[] themeAttrs = {0x7f010043, 0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d, 0x7f01004e, 0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055, 0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059, 0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065, 0x7f010066, 0x7f010067, 0x7f010068, 0x7f010069, 0x7f01006a, 0x7f01006b, 0x7f01006c, 0x7f01006d, 0x7f01006e, 0x7f01006f, 0x7f010070, 0x7f010071, 0x7f010072, 0x7f010073, 0x7f010074, 0x7f010075, 0x7f010076, 0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a, 0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e, 0x7f01007f, 0x7f010080, 0x7f010081, 0x7f010082, 0x7f010083, 0x7f010084, 0x7f010085};
        public static final int[] widthAttrs = {0x010100da};
        public static final int[] pagerAttrs = {0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031};
        public static final int[] badgeAttrs = {0x7f010018};
        public static final int[] slideAttrs = {0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020};
        public static final int[] toolbarAttrs = {0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017};
        public static final int[] tabAttrs = {0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c};
        public static final int[] rowAttrs = {0x7f010021, 0x7f010022};
	}
}
