/*
 * Holds three endpoint sets for rewarded video and returns one by index. Each set maps
 * EndPointType keys (AD, INCENTIVE, TRANSITION, IMPRESSION) to URLs. The list is built once in a
 * static initializer, so every caller shares the same instances.
 */
package com.jalreza.videoreward;

import com.jalreza.common.Log;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.interstitial.EndPointType;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class EndPoint extends EndPointBase {

  /**********************************************/
  /***************                   ********* */
  /************ PUBLIC STATIC FIELDS ********** */
  /***************                   ********* */
  /**********************************************/
  public static final int PRODUCTION = 0;
  /**
   * These constants double as list positions, so they must follow the order of the add calls
   * below.
   */
  public static final int STAGE = 1;
  public static final int TEST = 2;

  /**********************************************/
  /***************                   ********* */
  /************ PUBLIC STATIC METHODS ********* */
  /***************                   ********* */
  /**********************************************/
  public static EndPoint change(int _typeNumber) {
    EndPoint result = null;
    try {
      // For example, change(1) returns the second entry, while change(3) or change(-1) makes
      // ArrayList.get throw IndexOutOfBoundsException.
      result = endPoints.get(_typeNumber);
    } catch (IndexOutOfBoundsException e) {
      Log.d("Endpoint not found.");
      // After logging, it falls back to index 0, the PRODUCTION set, so a bad index does not lead
      // to a null result.
      result = endPoints.get(PRODUCTION);
    }
    return result;
  }

  // Indexed by PRODUCTION, STAGE and TEST
  private static final EndPoints endPoints = new EndPoints() {
    {
      // First entry, index 0 (PRODUCTION), filled in by an instance initializer block.
      add(new EndPoint() {
        {
          put(EndPointType.AD, "https://ad.adnetwork.example/video/reward/dist");
          put(EndPointType.INCENTIVE, "https://tr.adnetwork.example/video/reward/fin");
          put(EndPointType.TRANSITION, "https://tr.adnetwork.example/video/reward/clk");
          put(EndPointType.IMPRESSION, "https://tr.adnetwork.example/video/reward/play");
        }
      });
      // Second entry, index 1 (STAGE).
      add(new EndPoint() {
        {
          put(EndPointType.AD, "https://stage-ad.adnetwork.example/video/reward/dist");
          put(EndPointType.INCENTIVE,
              "https://test.adnetwork.example/imp.gif");
          put(EndPointType.TRANSITION,
              "https://test.adnetwork.example/imp.gif");
          put(EndPointType.IMPRESSION,
              "https://test.adnetwork.example/imp.gif");
        }
      });
      // Third entry, index 2 (TEST).
      add(new EndPoint() {
        {
          put(EndPointType.AD, "https://test.adnetwork.example/test/video_reward/sample_test.php2");
          put(EndPointType.INCENTIVE,
              "https://stage-tr.adnetwork.example/video/reward/fin");
          put(EndPointType.TRANSITION,
              "https://stage-tr.adnetwork.example/video/reward/clk");
          put(EndPointType.IMPRESSION,
              "https://stage-tr.adnetwork.example/video/reward/play");
        }
      });
    }
  };

  /**
   * A named ArrayList<EndPoint> subclass, so the table can be built as an anonymous subclass with
   * an instance initializer.
   */
  @SuppressWarnings({"hiding","unchecked"})
  public static class EndPoints extends ArrayList<EndPoint>{
    
  }
}
