/*
 * Holds resource-style identifiers as public static int fields, grouped into nested classes by
 * kind (id, attr, drawable, layout, dimen, string) so other code can refer to each value by field
 * name.
 */
package com.zalnolio.cloudcc;

public final class R2 {
	/**
	 * Field numbering does not follow value order: id2 is 0x7f07000a while id3 is 0x7f070001, so
	 * pick a field by its name, not by its position in the list.
	 */
	public static final class id{
		public static int id1=0x7f070000;
		public static int id2=0x7f07000a;
		public static int id3=0x7f070001;
		public static int id4=0x7f070002;
		public static int id5=0x7f070003;
		public static int id6=0x7f070009;
		public static int id7=0x7f070004;
		public static int id8=0x7f070005;
		public static int id9=0x7f070006;
		public static int id10=0x7f07000b;
		public static int id11=0x7f070007;
		public static int id12=0x7f070008;
		public static int id13=0x7f07000c;
	};	
	
	/**
	 * These fields are not final, so callers read them at run time instead of inlining them as
	 * compile-time constants, and any code can reassign them. The same holds for every group here.
	 */
	public static final class attr{
		public static int attr1=0x7f040017;
		public static int attr2=0x7f040013;
		public static int attr3=0x7f040012;
		public static int attr4=0x7f040014;
		public static int attr5=0x7f04001a;
		public static int attr6=0x7f04001b;
		public static int attr7=0x7f040004;
		public static int attr8=0x7f040000;
		public static int attr9=0x7f04000f;
		public static int attr10=0x7f040006;
		public static int attr11=0x7f04000b;
		public static int attr12=0x7f04000a;
		public static int attr13=0x7f040007;
		public static int attr14=0x7f04000c;
		public static int attr15=0x7f04000e;
		public static int attr16=0x7f040010;
		public static int attr17=0x7f040011;
		public static int attr18=0x7f040002;
		public static int attr19=0x7f040001;
		public static int attr20=0x7f040008;
		public static int attr21=0x7f040009;
		public static int attr22=0x7f04001e;
		public static int attr23=0x7f040005;
		public static int attr24=0x7f04001d;
		public static int attr25=0x7f040003;
		public static int attr26=0x7f040019;
		public static int attr27=0x7f04000d;
		public static int attr28=0x7f04001c;
		public static int attr29=0x7f040015;
		public static int attr30=0x7f040016;
		public static int attr31=0x7f040020;
		public static int attr32=0x7f04001f;
		public static int attr33=0x7f040018;
	};	
	/**
	 * Here drawable1 to drawable13 rise in step with their values, unlike the id and attr groups.
	 */
	public static final class drawable{
		public static int drawable1=0x7f020000;
		public static int drawable2=0x7f020001;
		public static int drawable3=0x7f020002;
		public static int drawable4=0x7f020003;
		public static int drawable5=0x7f020004;
		public static int drawable6=0x7f020005;
		public static int drawable7=0x7f020006;
		public static int drawable8=0x7f020007;
		public static int drawable9=0x7f020008;
		public static int drawable10=0x7f020009;
		public static int drawable11=0x7f02000a;
		public static int drawable12=0x7f02000b;
		public static int drawable13=0x7f02000c;
	};	
	
	
	/**
	 * layout2 holds the largest value of this group, 0x7f030004, even though it is listed before
	 * layout3 to layout5.
	 */
	public static final class layout{
		public static int layout1=0x7f030000;
		public static int layout2=0x7f030004;
		public static int layout3=0x7f030001;
		public static int layout4=0x7f030002;
		public static int layout5=0x7f030003;
	};	
	
	
	
	
	/**
	 * This is a single-entry group, like string below, and the nested class only keeps that value
	 * under its own kind's name.
	 */
	public static final class dimen{
		public static int dimen1=0x7f060000;
	};	
	
	public static final class string{
		public static int string1=0x7f050000;
	};
	
	
}
