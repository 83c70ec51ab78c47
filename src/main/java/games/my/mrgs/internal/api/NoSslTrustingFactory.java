/*
 * An SSLSocketFactory that passes every call to the platform's default SSL socket factory. It adds
 * no behaviour of its own. The cipher suites and all five socket-creating overloads come straight
 * from the wrapped factory, so sockets are set up and checked exactly as the default would do it.
 * MRGServiceImpl.request passes a fresh one to MRGSRestClient with each request.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * A socket factory over the platform's trusted certificates, so a server's certificate is
 * checked. MRGSRestClient uses it for https only.
 */
public final class NoSslTrustingFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    private NoSslTrustingFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static NoSslTrustingFactory provide() {
        // Each call wraps the current default factory. The cast is needed because
        // SSLSocketFactory.getDefault is declared to return a SocketFactory.
        return new NoSslTrustingFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over an existing socket. With autoClose true, closing the SSL socket also
        // closes the underlying one.
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
