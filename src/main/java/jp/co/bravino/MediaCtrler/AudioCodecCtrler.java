/*
 * Converts between 16-bit PCM sample arrays and encoded byte arrays for one codec type, and gives
 * the DTMF row and column frequencies for a key. SPEEX and G711U work goes to native methods from
 * the a9sip library, which loads once when the class initializes. LPCM and NOCMP are handled in
 * Java at two bytes per sample. The type is fixed at construction, and each public codec method
 * branches on it. codecInitialize should run before encoding or decoding and codecFinalize after,
 * though both do nothing for LPCM and NOCMP.
 */
package jp.co.bravino.MediaCtrler;

/**
 * 音声コーデック処理
 *
 */
public class AudioCodecCtrler {

    /** コーデックタイプ */
    private CODEC_TYPE codecType;

    /** コーデックタイプ定義 */
    public static enum CODEC_TYPE {
        /** SPEEXコーデック */
        SPEEX,
        /** G711型PCMコーデック */
        G711U,
        /** Linear型PCMコーデック */
        LPCM,
        /** 無圧縮コーデック */
        NOCMP
    }

    /**
     * ロードライブラリ
     */
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError,
        // so no instance can be built, not even one for the Java-only types.
        System.loadLibrary("a9sip");
    }

    /**
     * コンストラクタ
     * @param codecType コーデックタイプ
     */
    public AudioCodecCtrler(CODEC_TYPE codecType) {
        // A null type makes every later codec call throw NullPointerException at its equals check.
        this.codecType = codecType;
    }

    /**
     * コーデックの初期化を行う<br>
     * コーデックごとの処理を記述.
     */
    public void codecInitialize() {
        // Only SPEEX and G711U hold native state, so LPCM and NOCMP need no setup here or in
        // codecFinalize.
        if (this.codecType.equals(CODEC_TYPE.SPEEX)) {
            speexInitialize();
        } else if (this.codecType.equals(CODEC_TYPE.G711U)) {
            g711uInitialize();
        }
    }
    
    /**
     * コーデックの解放を行う<br>
     * コーデックごとの処理を記述する.
     */
    public void codecFinalize() {
        if (this.codecType.equals(CODEC_TYPE.SPEEX)) {
            speexFinalize();
        } else if (this.codecType.equals(CODEC_TYPE.G711U)) {
            g711uFinalize();
        }
    }

    /**
     * エンコード処理
     * @param rPcm 入力PCM
     * @param sCodec 出力Codec
     * @param size フレーム数
     * @return サイズ(byte)
     */
    public int codecEncode(short[] rPcm, byte[] sCodec, int size) {
        // The caller sizes sCodec. LPCM and NOCMP write exactly size*2 bytes, the native encoders
        // return their own byte count, and any other type writes nothing and returns 0.
        if (this.codecType.equals(CODEC_TYPE.SPEEX)) {
            return speexEncode(rPcm, sCodec, size);
        } else if (this.codecType.equals(CODEC_TYPE.G711U)) {
            return g711uEncode(rPcm, sCodec, size);
        } else if (this.codecType.equals(CODEC_TYPE.LPCM)) {// 上位バイトを先に格納している
            for(int i=0; i<size; i++) {
                // LPCM stores the high byte first, so sample 0x1234 gives bytes 0x12 then 0x34.
                // The shifted value is masked with 0xff, so a negative sample keeps only its own
                // byte.
                sCodec[2*i]    =(byte)(( rPcm[i] & 0xff00) >>  8 & 0xff);
                sCodec[2*i+1]  =(byte)(  rPcm[i] & 0x00ff);//後ろにLSBを出力
            }
            return (size*2);
        } else if (this.codecType.equals(CODEC_TYPE.NOCMP)) {// Little Endianで格納している
            for(int i=0; i<size; i++) {
                // NOCMP reverses the order, so 0x1234 gives 0x34 at offset 2*i and 0x12 at offset
                // 2*i+1.
                sCodec[2*i+1]  =(byte)(( rPcm[i] & 0xff00) >>  8 & 0xff);//Little Endianのため、前すなわち0にLSBを出力
                sCodec[2*i]    =(byte)(  rPcm[i] & 0x00ff);
            }
            return (size*2);
        }
        return 0;
    }

    /**
     * デコード処理
     * @param sCodec 入力Codec
     * @param rPcm 出力PCM
     * @param size 入力サイズ(byte)
     * @return 入力サイズ(byte)
     */
    public int codecDecode(byte[] sCodec, short[] rPcm, int size) {
        if (this.codecType.equals(CODEC_TYPE.SPEEX)) {
            return speexDecode(sCodec, rPcm, size);
        } else if (this.codecType.equals(CODEC_TYPE.G711U)) {
            return g711uDecode(sCodec, rPcm, size);
        }
        // LPCM/NOCMP：Little Endianで運ばれてきたものを想定
        for(int i=0; (i < size/2)  /* 表現可能なデータ数<=受付可能なデータ数(rPcm配列サイズ) */
                && (i < rPcm.length); i++) {
            // Each pair is read low byte first, and masking with 0xff stops a byte such as 0xF0
            // from sign-extending; bytes 0x34, 0x12 give 0x1234. The loop stops at size/2 samples
            // or at rPcm.length, whichever is smaller, so an odd last byte is ignored. Size is
            // returned unchanged either way.
            rPcm[i] = (short)((short)(((short)sCodec[2*i+1]  & 0x00ff) << 8 & 0xff00) |
                              (short)((short)sCodec[2*i]  & 0x00ff));//前後はLSBとMSBの関係
        }
        return size;
    }

    // native：speex
    private native void speexInitialize();
    private native void speexFinalize();
    private native int speexEncode(short[] rPcm, byte[] sCodec, int size);
    private native int speexDecode(byte[] sCodec, short[] rPcm, int size);

    // native：G711
    private native void g711uInitialize();
    private native void g711uFinalize();
    private native int g711uEncode(short[] rPcm, byte[] sCodec, int size);
    private native int g711uDecode(byte[] sCodec, short[] rPcm, int size);

    /**
     * 対応するDTMFの低周波数を返す
     * @param key DTMFキー
     * @return low周波数
     */
    public static int getDtmfLowHz(byte key){
        // Keys 1-3 give 697 Hz, 4-6 give 770 Hz, 7-9 give 852 Hz, and 0, 10 and 11 give 941 Hz.
        // Any other value leaves 0.
        int hz = 0;
        switch( key ){
        case 1:
        case 2:
        case 3:
                hz = 697;
                break;
        case 4:
        case 5:
        case 6:
                hz = 770;
                break;
        case 7:
        case 8:
        case 9:
                hz = 852;
                break;
        case 0:
        case 10:
        case 11:
                hz = 941;
                break;
        }
        return hz;
    }

    /**
     * 対応するDTMFの高周波数を返す
     * @param key DTMFキー
     * @return high周波数
     */
    public static int getDtmfHighHz(byte key){
        // Keys 1, 4, 7 and 10 give 1209 Hz, keys 2, 5, 8 and 0 give 1336 Hz, and keys 3, 6, 9 and
        // 11 give 1477 Hz; others return 0. Key 5 thus pairs 770 Hz from getDtmfLowHz with 1336 Hz
        // here.
        int hz = 0;
        switch( key ){
        case 1:
        case 4:
        case 7:
        case 10:
            hz = 1209;
            break;
        case 2:
        case 5:
        case 8:
        case 0:
            hz = 1336;
            break;
        case 3:
        case 6:
        case 9:
        case 11:
            hz = 1477;
            break;
        default:
        }
        return hz;
    }
}
