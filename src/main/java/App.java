/*
 * Decrypts two embedded strings with CryptoHelper and prints each result to standard output; an
 * exception from either decryption is printed, and once one is thrown nothing more is printed.
 */
import com.solvoto.paid_retrieve_prod_2743.auth.encryption.CryptoHelper;

public class App {
    public static void main(String[] args) {
        try {
            String json ="bwm+vQNRRTFnxaCmnrJ/HLXFpEIOiLmXdT2P0/1eZExjlwUU/u8hwAva0dzn0tlb2pCv1LPz9lj+l23gNhlMhdM6otE8kvn2oYjji8lX61GCpROtNpZgdsAA9qkOQezrILfrCLSqmuA8RQR77hie8ruZ3eRR49OSHMMdWyYODv8MLSFUuXTu8guA+ZgHaF677YoA5fuJpi9SUQc0C2Diuei4mL/pV8A6jmydbqGQDisd9T4cCMb6bRAMGDsNi6vn/9nqT30NTfY=";
            String userName="Gmci3F/1Mm/oHItAfl4qPTUBPb8h4DmBLC9Au2RcrFkomXKz+Vjd/s2jT2Rf5q2nzBaqBpGMpS31oIII18ZtOMxAans4wJr/Cx20Gj3rxwzcVwfg7J20GkYTmIZCYWNjQHg8QUj/R7TgMA545K85nn+y3hvdpdDHkwoBUiQytdB43WP4R8vK/xQeVWUicN0ANbjOyebqr5mbvplQri3hjT40AgG2EQ0qTmYwFfT5E8/WF3lYzF0QnswU8vBGehMrsNOYGRxL80s=";
        // A separate CryptoHelper instance is built for each decryption.
        String result =new CryptoHelper().decrypt(json);
        String resultUser=new CryptoHelper().decrypt(userName);
            System.out.println(result);
            System.out.println(resultUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
