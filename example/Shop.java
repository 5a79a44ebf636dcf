// Example application in the server's part: prices orders such as "2 apple". The README's include
// pattern picks Checkout and PriceList, not this input loop.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

public class Shop {
   public static void main(String[] args) throws Exception {
      System.out.println("Type an order such as: 2 apple");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      // readLine gives null once standard input is closed, which ends the loop.
      for (String line; null != (line = in.readLine());) {
         try {
            // A bad order such as "x apple", "2" or "2 plum" throws a RuntimeException; its
            // message is printed and the loop reads the next line.
            System.out.println(new Checkout().total(line));
         } catch (RuntimeException e) {
            System.out.println("Not an order: " + e.getMessage());
         }
      }
   }
}

class Checkout {
   public String total(String order) {
      String[] words = order.trim().split("\\s+");
      int quantity = Integer.parseInt(words[0]);
      // For "2 apple" this prints "2 x apple = 60", since apple costs 30.
      return quantity + " x " + words[1] + " = " + quantity * new PriceList().price(words[1]);
   }
}

// First loaded when the first order is priced.
class PriceList {
   /**
    * Only apple and pear have prices; any other item throws in price.
    */
   private static final Map<String, Integer> prices = Map.of("apple", 30, "pear", 45);

   public int price(String item) {
      Integer price = prices.get(item);
      if (null == price)
         throw new IllegalArgumentException("no price for " + item);
      return price;
   }
}
