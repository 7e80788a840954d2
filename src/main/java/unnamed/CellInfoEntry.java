/*
 * Six cell values kept as strings, so nothing here parses or checks them.
 */
package unnamed;

/**
 * Plain holder of one cell, read by ScanChunk.toXml.
 */
final class CellInfoEntry {
   String cellId;
   String lac;
   String operatorId;
   String countryCode;
   String signalStrength;
   String age;

   /**
    * All parameters are String, so swapping cellId and lac still compiles.
    */
   CellInfoEntry(String cellId, String lac, String operatorId, String countryCode,
         String signalStrength, String age) {
      this.cellId = cellId;
      this.lac = lac;
      this.operatorId = operatorId;
      this.countryCode = countryCode;
      this.signalStrength = signalStrength;
      this.age = age;
   }
}
