package unnamed;

import org.spongycastle.util.encoders.Hex;

/**
 * The parties a packet travels between. The id is the 3-bit value written into the destination
 * and source bits of header byte 3 (ProtocolCodec codes DEVICE as 1, APP_SDK as 2, SSMS as 3,
 * BID_REQUESTER as 4 and CLIENT as 0).
 * <p>
 * The key is the MAC key an endpoint's CryptoGuard starts with; it is shared between that endpoint
 * and the SSMS, so packets between them are MAC'd with the key of the endpoint that is not the
 * SSMS. The vendor's keys are not in the code: these are this build's own.
 */
public enum Endpoint {
    CLIENT(0, "5f170e0f481cb9a9a7fe4f544ffa281c2565b29d1a7dbc2b93ef9d6c40d3015f"),
    DEVICE(1, "c8dc29bc7a3f68c996ad91917576de6177a76ccc4a8787f7052191aa6dd1e043"),
    APP_SDK(2, "045e0d650a33b16f77bd6c4f21384cb06af30def406755ec7a0249cb28105e94"),
    SSMS(3, "16f274d2d2919eb25d0e2bea2ec730ea6b3e067e5b1b497ced938e2ee88eaec2"),
    BID_REQUESTER(4, "529e48f9b8e680defa342bd01daca35d5ba7b39c7ce4560a1c068f16e5ab5af5");

    private final byte id;
    private final String key;

    Endpoint(int id, String key) {
        this.id = (byte) id;
        this.key = key;
    }

    public final byte getId() {
        return id;
    }

    /**
     * Returns a new copy each call, so a caller may wipe it.
     */
    public final byte[] getKey() {
        return Hex.decode(key);
    }
}
