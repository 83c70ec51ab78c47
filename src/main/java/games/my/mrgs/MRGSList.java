package games.my.mrgs;

import java.util.ArrayList;

/**
 * A serializable list of the SDK's requests and answers.
 */
public class MRGSList extends ArrayList<Object> {
}
