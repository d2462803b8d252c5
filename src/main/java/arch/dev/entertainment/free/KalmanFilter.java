package arch.dev.entertainment.free;

/**
 * Tracks the level and slope of one signal. The covariance is symmetric, so only the level, cross
 * and slope terms are stored, at indexes p_l, p_lf and p_f.
 */
public class KalmanFilter {

    private static double DEF_q_f = 0.0001;
    private static double DEF_r_t = 0.1;
    static int x_l = 0;
    static int x_f = 1;
    static int p_l = 0;
    static int p_lf = 1;
    static int p_f = 2;

    static int K_l = 0;
    static int K_f = 1;
    // x_t_t1 Filter estimate of level and slope at time t based on time t-1
    double[] x_t_t1 = new double[2];
    // P_t_t1  Filter error covariance at time t based on time t-1
    double[] p_t_t1 = new double[3];
    // K_t The 2 elements of the computed Kalman filter gain at time t
    double[] K_t = new double[2];
    // x_t_t Filter estimate of level and slope at time t based on time t
    double[] x_t_t = new double[2];

    double[] p_t_t = new double[3];
    // Discrete process noise covariance
    double[] disc_Q = new double[4];

    double y_t;
    double q_f;
    double r_t;

    public KalmanFilter() {
        x_t_t1[x_l] = 0.0;
        x_t_t1[x_f] = 0.0;
        p_t_t1[p_l] = 0.0;
        p_t_t1[p_lf] = 0.0;
        p_t_t1[p_f] = 0.0;
        y_t = 0.0;
        K_t[K_l] = 0.0;
        K_t[K_f] = 0.0; // 2 elements of the computed Kalman filter gain at time t
        x_t_t[x_l] = 0.0;
        x_t_t[x_f] = 0.0;

        // Level and slope variances start very large
        p_t_t[p_l] = 1000.0;
        p_t_t[p_lf] = 0.0;
        p_t_t[p_f] = 1000.0;

        // Use q_f as the variance of diffuse, equivalent to
        // assuming fixed slope each time step
        q_f = DEF_q_f;
        r_t = DEF_r_t;
        disc_Q[0] = q_f / 3.0;
        disc_Q[1] = q_f / 2.0;
        disc_Q[2] = q_f / 2.0;
        disc_Q[3] = q_f;

    }

    /**
     * The transition adds the slope to the level once per call. This must run after
     * makeKALMAN_timing_update and before makeKALMAN_measurement_update, which reads x_t_t1 and
     * p_t_t1.
     */
    void makeKALMAN_prediction_step()
    {
        // State vector prediction
        x_t_t1[x_l] = x_t_t[x_l] + x_t_t[x_f];
        x_t_t1[x_f] = x_t_t[x_f];
        // Starting from the constructor values, this gives 1000 + 0 + 1000 + q_f/3, which is about
        // 2000.
        p_t_t1[p_l] = p_t_t[p_l] + 2 * p_t_t[p_lf] + p_t_t[p_f] + disc_Q[0];
        p_t_t1[p_lf] = p_t_t[p_lf] + p_t_t[p_f] + disc_Q[1];
        p_t_t1[p_f] = p_t_t[p_f] + disc_Q[3];

    }

    /**
     * Scales the process noise for a step of dt seconds. With dt = 0.1, disc_Q[0] is about 3.3e-8
     * and disc_Q[3] is 1e-5.
     */
    void makeKALMAN_timing_update(double dt) {
        disc_Q[0] = dt * dt * dt * q_f / 3.0;
        disc_Q[1] = dt * dt * q_f / 2.0;
        disc_Q[2] = disc_Q[1];
        disc_Q[3] = q_f * dt;
    }

    void makeKALMAN_measurement_update(double level)
    {

        y_t = level;
        // K_t contains the 2 elements of the computed Kalman filter gain at time t
        K_t[K_l] = p_t_t1[p_l] / (p_t_t1[p_l] + r_t);
        K_t[K_f] = p_t_t1[p_lf] / (p_t_t1[p_l] + r_t);
        x_t_t[x_l] = x_t_t1[x_l] + K_t[K_l] * (y_t - x_t_t1[x_l]);
        x_t_t[x_f] = x_t_t1[x_f] + K_t[K_f] * (y_t - x_t_t1[x_l]);

        p_t_t[p_l] = (p_t_t1[p_l]) * (1 - K_t[K_l]);
        p_t_t[p_lf] = p_t_t1[p_lf] * (1 - K_t[K_l]);
        p_t_t[p_f] = p_t_t1[p_f] - K_t[K_f] * p_t_t1[p_lf];

    }
    /**
     * Only x_t_t is returned, so a prediction with no measurement update after it leaves the
     * result unchanged.
     */
    double getResult() {
        return x_t_t[x_l];
    }
}
