package com.gallenia.soss.client.util;

/**
 * Holds a major.minor version with an optional build and revision. A value of -1 marks a build or
 * revision that was never set.
 */
class Version {

   private int _Major;
   private int _Minor;
   /**
    * The -1 default tells toString how many fields to print, and CompareTo compares it like any
    * other number.
    */
   private int _Build = -1;
   private int _Revision = -1;

   /**
    * Constructor
    */
   public Version() {
      _Major = 0;
      _Minor = 0;
   }

   /**
    * Create new version from a String received. 
    *
    * @param version String with conventional 'major.minor.build.revision' format.
    */
   public Version(String version) {
      if (version == null) {
         throw new NullPointerException("version must not be null.");
      }
      // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
      // "1.2." splits into two parts. An empty middle part, as in "1..2", makes parseInt throw
      // NumberFormatException.
      String[] textArray = version.split("\\.");
      int length = textArray.length;
      if ((length < 2) || (length > 4)) {
         throw new IllegalArgumentException("Version string portion was too short or too long.");
      }
      this._Major = Integer.parseInt(textArray[0]);
      if (_Major < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      this._Minor = Integer.parseInt(textArray[1]);
      if (_Minor < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }

      // From here, length counts the parts after minor: 1 means build only, 2 means build and
      // revision.
      length -= 2;
      if (length > 0) {
         _Build = Integer.parseInt(textArray[2]);
         if (_Build < 0) {
            throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
         }

         // The pre-decrement leaves 1 when a revision part is present.
         if (--length > 0) {
            _Revision = Integer.parseInt(textArray[3]);
            if (_Revision < 0) {
               throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
            }
         }
      }
   }

   /**
    * Create a new Version with specified major and minor values.
    *
    * @param major
    * @param minor
    */
   public Version(int major, int minor) {
      if (major < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      if (minor < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      this._Major = major;
      this._Minor = minor;
   }

   /**
    * Create a new Version with specified major, minor and build values.
    *
    * @param major
    * @param minor
    * @param build
    */
   public Version(int major, int minor, int build) {
      if (major < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      if (minor < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      if (build < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }

      this._Major = major;
      this._Minor = minor;
      this._Build = build;
   }

   /**
    * Create a new Version with specified major, minor, build and revision values.
    *
    * @param major
    * @param minor
    * @param build
    * @param revision
    */
   public Version(int major, int minor, int build, int revision) {
      if (major < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      if (minor < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      if (build < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }
      if (revision < 0) {
         throw new IllegalArgumentException("Version's parameters must be greater than or equal to zero.");
      }

      this._Major = major;
      this._Minor = minor;
      this._Build = build;
      this._Revision = revision;
   }

   /**
    * Get a clone of this object.
    */
   public Object Clone() {
      // The fields are copied directly, so an unset build or revision stays -1 in the copy.
      Version v = new Version();
      v._Major = this._Major;
      v._Minor = this._Minor;
      v._Build = this._Build;
      v._Revision = this._Revision;
      return v;
   }

   /**
    * Compare this Version to the specified version object.
    *
    * @param version
    * @return Returns a negative integer, zero, or a positive integer as this
    * object is less than, equal to, or greater than the specified object.
    */
   public int CompareTo(Object version) {
      // Null sorts below every version.
      if (version == null) {
         return 1;
      }
      if (!(version instanceof Version)) {
         throw new IllegalArgumentException("CompareTo arg must be of type Version");
      }

      Version v = (Version) version;
      if (this._Major != v._Major) {
         if (this._Major > v._Major) {
            return 1;
         }
         return -1;
      }
      if (this._Minor != v._Minor) {
         if (this._Minor > v._Minor) {
            return 1;
         }
         return -1;
      }
      if (this._Build != v._Build) {
         if (this._Build > v._Build) {
            return 1;
         }
         return -1;
      }
      if (this._Revision == v._Revision) {
         return 0;
      }
      if (this._Revision > v._Revision) {
         return 1;
      }
      return -1;
   }

   /**
    * Compare this Version to the specified version object.
    *
    * @param value
    * @return Returns a negative integer, zero, or a positive integer as this
    * object is less than, equal to, or greater than the specified object.
    */
   public int CompareTo(Version value) {
      if (value == null) {
         return 1;
      }
      if (this._Major != value._Major) {
         if (this._Major > value._Major) {
            return 1;
         }
         return -1;
      }
      if (this._Minor != value._Minor) {
         if (this._Minor > value._Minor) {
            return 1;
         }
         return -1;
      }
      if (this._Build != value._Build) {
         if (this._Build > value._Build) {
            return 1;
         }
         return -1;
      }
      if (this._Revision == value._Revision) {
         return 0;
      }
      if (this._Revision > value._Revision) {
         return 1;
      }
      return -1;
   }

   /**
    * Compares this object to another.
    *
    * @param obj
    * @return True if this instance represents the same value of version as the
    * specified object; otherwise, false.
    */
   @Override
   public boolean equals(Object obj) {
      // instanceof is false for null, so null gives false.
      if (obj instanceof Version) {
         Version v = (Version) obj;
         return ((((this._Major == v._Major) && (this._Minor == v._Minor)) && (this._Build == v._Build)) && (this._Revision == v._Revision));
      }
      return false;
   }

   /**
    * Compare this Version to the specified Version object for equality.
    *
    * @param obj
    * @return true if specified object has same value as this object.
    */
   public boolean equals(Version obj) {
      if (obj == null) {
         return false;
      }
      return ((((this._Major == obj._Major) && (this._Minor == obj._Minor)) && (this._Build == obj._Build)) && (this._Revision == obj._Revision));
   }

   /**
    * Calculate a hash code for this object.
    *
    * @return object's hash code.
    */
   public int GetHashCode() {
      int num = 0;
      num |= (this._Major & 15) << 28;
      num |= (this._Minor & 255) << 20;
      num |= (this._Build & 255) << 12;
      return (num | (this._Revision & 4095));
   }

   @Override
   public String toString() {
      // The field count follows which parts are set: 2 without a build, 3 without a revision,
      // otherwise 4.
      if (this._Build == -1) {
         return this.toString(2);
      }
      if (this._Revision == -1) {
         return this.toString(3);
      }
      return this.toString(4);
   }

   /**
    * Converts the value of the current Version object to its equivalent String
    * representation. A parameter specifies the number of component fields to
    * use. This string is of the form: major.minor[.build[.revision]]
    *
    * @param fieldCount The number of component fields to return, ranging from 0
    * to 4. However, the actual number of fields returned depends on how the
    * Version object was initialized.
    * @return The String representation of the current Version object.
    */
   public String toString(int fieldCount) {
      // Counts 0 to 2 always succeed, whether or not a build was set.
      switch (fieldCount) {
         case 0: {
            return "";
         }
         case 1: {
            return Integer.toString(this._Major);
         }
         case 2: {
            return this._Major + "." + this._Minor;
         }
      }
      // Counts of 3 or more, and negative counts, reach this point. Each of them needs a build.
      if (this._Build == -1) {
         throw new IllegalArgumentException("fieldCount: value must be non-negative");
      }
      if (fieldCount == 3) {
         return this._Major + "." + this._Minor + "." + this._Build;
      }
      if (this._Revision == -1) {
         throw new IllegalArgumentException("fieldCount: Version's revision not available");
      }
      if (fieldCount != 4) {
         throw new IllegalArgumentException("fieldCount: value out of range");
      }
      return this._Major + "." + this._Minor + "." + this._Build + "." + this._Revision;
   }

   /**
    * Get the Version's build number.
    *
    * @return the Version's build number.
    */
   public int getBuild() {
      return this._Build;
   }

   /**
    * Get the Version's major number.
    *
    * @return the Version's major number
    */
   public int getMajor() {
      return this._Major;
   }

   /**
    * Get the value of the major revision portion of the version number
    */
   public short getMajorRevision() {
      // Returns the high 16 bits of revision. For example, revision 0x00020003 gives 2. An unset
      // revision (-1) gives -1.
      return (short) (this._Revision >> 16);
   }

   /**
    * Get the Version's minor number
    *
    * @return the Version's minor number.
    */
   public int getMinor() {
      return this._Minor;
   }

   /**
    * Get the value of the minor revision portion of the version number.
    */
   public short getMinorRevision() {
      // Returns the low 16 bits, cast to short, so values above 32767 read as negative. Revision
      // 0x00020003 gives 3.
      return (short) (this._Revision & 65535);
   }

   /**
    * Get the Version's revision number.
    *
    * @return the Version's revision number.
    */
   public int getRevision() {
      return this._Revision;
   }

}
