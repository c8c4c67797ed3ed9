package com.dorvafen.device;

/**
 * Arguments for DorvafenSdk.inputPin. Fields are public, so they can be changed after the
 * constructor has run.
 */
public class InputPinBean {
       public long timeout;
       public String  cardNum;
       public String  amount;

       public InputPinBean(long timeout, String cardNum, String amount) {
           this.timeout = timeout;
           this.cardNum = cardNum;
           this.amount = amount;
       }

       @Override
       public String toString() {
              return "InputPinBean{" +
                    "timeout=" + timeout +
                    ", cardNum='" + cardNum + '\'' +
                    ", amount='" + amount + '\'' +
                    '}';
       }
}
